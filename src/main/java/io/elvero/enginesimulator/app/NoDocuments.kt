package io.elvero.enginesimulator.app

/** Default document lookup; always returns null. */
internal suspend fun noDocuments(): Any? = null
