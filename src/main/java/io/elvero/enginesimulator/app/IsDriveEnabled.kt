package io.elvero.enginesimulator.app

/** Default drive enabled state; always false. */
internal suspend fun isDriveEnabled(): Boolean = false
