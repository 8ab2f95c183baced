package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.LastConfirmedEngine

/** Default write of the last confirmed engine; always reports it as not stored. */
internal suspend fun engineNotRemembered(engine: LastConfirmedEngine): Boolean = false
