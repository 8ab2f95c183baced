/*
 * Builds a closed band between two concentric arcs: the centre line has radius half the box width,
 * and the band is width thick, from startAngle through startAngle + sweepAngle. Every call returns
 * the same Path instance, so a call with different arguments rewrites what earlier callers hold.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

/**
 * Caches the ring-segment outline path for the last set of arc parameters and
 * rebuilds it only when one of them changes.
 */
class ArcOutline {
    private val path = Path()
    private val key = FloatArray(7) { Float.NaN }
    private val next = FloatArray(7)

    fun of(
        startAngle: Float,
        sweepAngle: Float,
        topLeft: Offset,
        size: Size,
        width: Float,
    ): Path {
        next[0] = startAngle
        next[1] = sweepAngle
        next[2] = topLeft.x
        next[3] = topLeft.y
        next[4] = size.width
        next[5] = size.height
        next[6] = width
        // The key starts as NaN, so the first call with ordinary numbers always rebuilds.
        if (next.contentEquals(key)) return path
        next.copyInto(key)

        val center = Offset(topLeft.x + size.width / 2f, topLeft.y + size.height / 2f)
        val radius = size.width / 2f
        path.reset()
        // With a box width of 100 and a band width of 10, the outer arc has radius 55 and the
        // inner arc 45; the inner arc runs backwards, so a line joins the two ends and close()
        // seals the band.
        path.arcTo(Rect(center = center, radius = radius + width / 2f), startAngle, sweepAngle, true)
        path.arcTo(
            Rect(center = center, radius = radius - width / 2f),
            startAngle + sweepAngle,
            -sweepAngle,
            false,
        )
        path.close()
        return path
    }
}
