package io.elvero.enginesimulator.ui

import androidx.compose.ui.geometry.Rect

/**
 * Receives the measured bounds of one tagged sheet element and whether it overflows.
 */
interface SheetLayoutProbe {
    /**
     * Tag names the element; overflow comes from the caller, not from bounds.
     */
    fun report(tag: String, bounds: Rect, overflow: Boolean)
}
