package io.elvero.enginesimulator.app

/** Default lookup; always returns null. */
internal suspend fun noSetupDocuments(): Any? = null
