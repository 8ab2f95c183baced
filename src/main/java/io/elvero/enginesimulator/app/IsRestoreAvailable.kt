package io.elvero.enginesimulator.app

/** Default restore availability; always false. */
internal suspend fun isRestoreAvailable(): Boolean = false
