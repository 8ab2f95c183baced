package io.elvero.enginesimulator.app

/** Default restore of the knob hint; always reports it as not shown. */
internal suspend fun knobHintNotShown(): Boolean = false
