package io.elvero.enginesimulator.ui

/** Background and foreground RGB colors of an engine chip. */
data class EngineChipPalette(val background: Int, val foreground: Int)
