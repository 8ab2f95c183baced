package io.elvero.enginesimulator.app

/** Default name check; accepts every name. */
internal suspend fun isNameValid(s: String): Boolean = true
