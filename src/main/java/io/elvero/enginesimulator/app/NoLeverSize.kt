package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.LeverSize

/** Default lever size lookup; always returns null. */
internal suspend fun noLeverSize(): LeverSize? = null
