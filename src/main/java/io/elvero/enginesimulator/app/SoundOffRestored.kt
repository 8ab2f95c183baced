package io.elvero.enginesimulator.app

/** Default sound restore; always reports the sound as off. */
internal suspend fun soundOffRestored(): Boolean = false
