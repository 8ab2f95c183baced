package io.elvero.enginesimulator.app

/** Default write of the clutch mode; always reports it as not stored. */
internal suspend fun clutchModeNotRemembered(mode: Int): Boolean = false
