package io.elvero.enginesimulator.ui

/** The resolved texts of one engine's chips and the one label that names them for accessibility. */
data class EngineChipTexts(
    val aspiration: String,
    val redline: String,
    val turbo: Boolean,
    val accessibility: String,
)
