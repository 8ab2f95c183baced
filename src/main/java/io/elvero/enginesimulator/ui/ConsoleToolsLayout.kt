/*
 * Splits a console content width into side columns, a tools area and two gaps, then sizes tool
 * slots and the toolbar inside that area using a fixed 8 spacing.
 */
package io.elvero.enginesimulator.ui

import kotlin.math.abs
import kotlin.math.min

data class ConsoleToolsLayout(
    val sideWidth: Double,
    val toolsWidth: Double,
    val gap: Double,
    val ignitionGap: Double,
) {
    companion object {
        fun forContentWidth(width: Double): ConsoleToolsLayout {
            // Rejects negative, infinite and NaN widths, since abs(NaN) <= MAX_VALUE is false.
            require(abs(width) <= Double.MAX_VALUE && width >= 0)
            val gap = min(8.0, width / 12.0)
            val ignitionGap = gap + min(8.0, width / 12.0)
            val available = width - gap - ignitionGap
            // For width 240: gap 8, ignitionGap 16, available 216, tools min(216, max(96, 108)) =
            // 108, each side (216-108)/2 = 54.
            val tools = min(available, maxOf(96.0, available * 2.0 / 4.0))
            return ConsoleToolsLayout((available - tools) / 2.0, tools, gap, ignitionGap)
        }

        fun slotWidth(toolsWidth: Double, count: Int = 2): Double {
            if (count <= 0) return 0.0
            val gap = 8.0
            val raw = (toolsWidth - (count - 1) * gap) / count
            // Slots are clamped to 44..88, so toolbarWidth can exceed toolsWidth when the floor
            // applies.
            return min(88.0, maxOf(44.0, raw))
        }

        fun toolbarWidth(toolsWidth: Double, count: Int = 2): Double {
            if (count <= 0) return 0.0
            return slotWidth(toolsWidth, count) * count + (count - 1) * 8.0
        }
    }
}
