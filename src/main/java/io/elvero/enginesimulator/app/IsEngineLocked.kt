package io.elvero.enginesimulator.app

/** Default engine lock state; always false. */
internal suspend fun isEngineLocked(): Boolean = false
