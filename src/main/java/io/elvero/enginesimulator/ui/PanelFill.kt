package io.elvero.enginesimulator.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * One panel surface's fill: a linear gradient of colour stops between two offsets.
 */
data class PanelFill(
    val stops: List<Pair<Float, Color>>,
    val start: Offset,
    val end: Offset,
) {
    /** The fill as a brush. */
    fun brush(): Brush = Brush.linearGradient(*stops.toTypedArray(), start = start, end = end)
}
