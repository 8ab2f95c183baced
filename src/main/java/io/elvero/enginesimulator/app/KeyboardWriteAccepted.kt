package io.elvero.enginesimulator.app

/** Default write of the key bindings; reports every write as stored. */
internal suspend fun keyboardWriteAccepted(encoded: String): Boolean = true
