package io.elvero.enginesimulator.app

/** Default check on an index; always false. */
internal suspend fun isValidIndex(i: Int): Boolean = false
