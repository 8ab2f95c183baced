package io.elvero.enginesimulator.app

/** Default restore of the custom drive intro; always reports it as not seen. */
internal suspend fun introNotSeen(): Boolean = false
