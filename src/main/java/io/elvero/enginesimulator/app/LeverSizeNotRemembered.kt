package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.LeverSize

/** Default write of the lever size; always reports it as not stored. */
internal suspend fun leverSizeNotRemembered(size: LeverSize): Boolean = false
