package io.elvero.enginesimulator.app

/** Default setup completion state; always false. */
internal suspend fun isSetupComplete(): Boolean = false
