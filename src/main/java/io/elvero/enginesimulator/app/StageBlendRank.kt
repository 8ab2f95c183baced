package io.elvero.enginesimulator.app

import kotlin.math.abs

/** Depth ordering for blended stage draws. */
internal object StageBlendRank {
    const val MAX_RANK = Short.MAX_VALUE.toInt()
    /** World-axis min/max per entry. */
    const val BOUNDS = 6

    /**
     * The bounds start inverted (min +inf, max −inf) so the first include sets them; mins sit at
     * [at]..+2 and maxes at +3..+5.
     */
    fun clear(bounds: FloatArray, at: Int) {
        for (axis in 0..2) {
            bounds[at + axis] = Float.POSITIVE_INFINITY
            bounds[at + BOUNDS / 2 + axis] = Float.NEGATIVE_INFINITY
        }
    }

    /** Grows the bounds by the world-axis extent of a local box transformed by [m]. */
    fun include(
        bounds: FloatArray,
        at: Int,
        m: FloatArray,
        center: FloatArray,
        half: FloatArray,
    ) {
        for (axis in 0..2) {
            val mid = (
                center[0] * m[axis] +
                    center[1] * m[axis + 4] +
                    center[2] * m[axis + 8] +
                    m[axis + 12]
                )
            // Summing absolute matrix terms gives a conservative axis-aligned box around the
            // rotated box.
            val extent = half[0] * abs(m[axis]) +
                half[1] * abs(m[axis + 4]) +
                half[2] * abs(m[axis + 8])
            bounds[at + axis] = minOf(bounds[at + axis], mid - extent)
            bounds[at + BOUNDS / 2 + axis] = maxOf(bounds[at + BOUNDS / 2 + axis], mid + extent)
        }
    }

    /** Distance of the bounds centre along the view direction; NaN when eye and target coincide. */
    fun depth(bounds: FloatArray, at: Int, eye: DoubleArray, target: DoubleArray): Float {
        var forwardLength = 0f
        var d = 0f
        for (axis in 0..2) {
            val forward = (target[axis] - eye[axis]).toFloat()
            // Bounds that were cleared but never grown give an infinite sum minus infinity, so the
            // depth is NaN.
            val center = (bounds[at + axis] + bounds[at + BOUNDS / 2 + axis]) * 0.5f
            d += forward * (center - eye[axis].toFloat())
            forwardLength += forward * forward
        }
        return if (forwardLength > 0f) d / kotlin.math.sqrt(forwardLength.toDouble()).toFloat() else Float.NaN
    }

    /**
     * Sorts items far to near (ties by [order]) into [sorted], writes each item's first slot into
     * [first] with [entities] slots per item, and returns the total slot count.
     */
    fun rank(
        count: Int,
        depth: FloatArray,
        order: IntArray,
        entities: IntArray,
        sorted: IntArray,
        first: IntArray,
    ): Int {
        // This is a stable insertion sort. A NaN depth compares false, so such an item never moves
        // ahead of earlier ones.
        for (item in 0 until count) {
            var slot = item
            while (slot > 0 && before(item, sorted[slot - 1], depth, order)) {
                sorted[slot] = sorted[slot - 1]; slot--
            }
            sorted[slot] = item
        }
        var next = 0
        for (slot in 0 until count) {
            // With entities [2, 3] and sorted [1, 0], first[1] = 0, first[0] = 3, and the result
            // is 5.
            first[sorted[slot]] = next
            next += entities[sorted[slot]]
        }
        return next
    }

    /**
     * A larger depth is farther away, so it sorts earlier and is drawn first.
     */
    private fun before(a: Int, b: Int, depth: FloatArray, order: IntArray): Boolean =
        depth[a] > depth[b] || (depth[a] == depth[b] && order[a] < order[b])

    /** Afterfire draws come after all regular and shadow draws. */
    fun drawOrder(index: Int, drawCount: Int, shadowCount: Int, afterfire: Boolean): Int =
        if (afterfire) drawCount + shadowCount + index else index

    /** Shadows follow the regular draws when front-only; otherwise they are not ordered (-1). */
    fun shadowOrder(index: Int, drawCount: Int, frontOnly: Boolean): Int =
        if (frontOnly) drawCount + index else -1
}
