package io.elvero.enginesimulator.app

/** Default write of the custom drive intro; always reports it as not stored. */
internal suspend fun introSeenNotRemembered(): Boolean = false
