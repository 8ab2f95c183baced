package io.elvero.enginesimulator.input

/**
 * An axis-aligned rectangle in dp; it holds points on its left and top edges, not on its right and bottom ones.
 */
data class RectDp(val x: Double, val y: Double, val width: Double, val height: Double) {
    fun contains(point: PointDp): Boolean =
        point.x >= x && point.x < x + width && point.y >= y && point.y < y + height
}
