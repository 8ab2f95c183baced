package io.elvero.enginesimulator.ui

/** Where a chip is placed: its line, its x offset on that line and its width, in pixels. */
data class EngineChipSlot(val line: Int, val x: Int, val width: Int)
