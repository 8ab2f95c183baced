package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments

/** Default setup storage access; always fails with an [IllegalStateException]. */
internal suspend fun setupStorageUnavailable(function: (StudioSetupDocuments) -> String): Nothing = error("Setup storage unavailable")
