package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.LedBarState
import io.elvero.enginesimulator.cockpit.LedMode
import io.elvero.enginesimulator.cockpit.ModeFxSpec
import io.elvero.enginesimulator.cockpit.ModeFxTimeline
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDriveThemes

/**
 * The 16-segment shift LED bar: cells below the bar's lit count take their zone
 * colour, the rest stay off (or show the launch wash).
 */
object ShiftLedBarLook {
    const val CELL_COUNT = 16

    /** Zones: the first five cells are green, the next six yellow, the last five red. */
    enum class Zone {
        GREEN,
        YELLOW,
        RED,
    }

    val offFill = DTColor(0x2B3432)
    val outline = DTColor(0x3B4644)
    val green = DTColor(0x7FD08A)
    val yellow = DTColor(0xF2B544)
    val red = DTColor(0xFF5A3C)

    // Launch highlight: unlit cells in launch mode get a dim yellow wash.
    val launchFill = DTColor(0xF2B544, 0.55)

    const val CELL_HEIGHT = 6.0
    const val CELL_TOP = 2.0
    const val BAR_HEIGHT = 10.0
    /**
     * With this gap, a 400-wide pane gives cells of (400 − 15 × 4.4) / 16 = 20.875.
     */
    const val COLUMN_GAP = 4.4
    const val COLUMN_GAP_NARROW = 4.0
    /**
     * Inclusive bound: a window exactly 374 wide already uses the narrow gap.
     */
    const val NARROW_MAX_WIDTH = 374.0
    const val CELL_RADIUS = 1.5
    const val OUTLINE_WIDTH = 1.0

    const val GLOW_BLUR = 5.0

    const val YELLOW_FROM = 5 // idx5-10: yellow
    const val RED_FROM = 11 // idx11-15: red

    fun zone(index: Int): Zone =
        when {
            // Negative indices also fall here as GREEN, and anything from 11 upward is RED.
            index < YELLOW_FROM -> Zone.GREEN
            index < RED_FROM -> Zone.YELLOW
            else -> Zone.RED
        }

    /** Per-cell width for an N-cell row with `gap`: (width - (N-1)*gap)/N. */
    fun cellWidth(
        width: Double,
        gap: Double,
    ): Double = (width - (CELL_COUNT - 1) * gap) / CELL_COUNT

    /**
     * Shell column gap: [COLUMN_GAP] on a normal car window, [COLUMN_GAP_NARROW]
     * at ≤374dp.
     */
    fun columnGap(windowWidth: Double): Double = if (windowWidth <= NARROW_MAX_WIDTH) COLUMN_GAP_NARROW else COLUMN_GAP

    /** X-offset of cell `index` given the pane `width` and column `gap`. */
    fun cellLeft(
        index: Int,
        width: Double,
        gap: Double,
    ): Double = index * (cellWidth(width, gap) + gap)

    fun zoneColor(zone: Zone): DTColor =
        when (zone) {
            Zone.GREEN -> green
            Zone.YELLOW -> yellow
            Zone.RED -> red
        }

    /** One cell's resolved look. `glow` is the halo colour (null = none). */
    data class Cell(
        val fill: DTColor,
        val outlined: Boolean,
        val glow: DTColor?,
        val blinks: Boolean,
    )

    /** Resolve cell [index] (0..15) for the current bar state. */
    fun cell(
        index: Int,
        bar: LedBarState,
    ): Cell {
        /**
         * Any index outside 0..15 throws IllegalArgumentException rather than being clamped.
         */
        require(index in 0..<CELL_COUNT) { "LED cell out of range: $index" }
        /**
         * A lit count of 0 leaves every cell unlit; any count of 16 or more lights them all.
         */
        val lit = index < bar.lit
        /**
         * Blinking applies only to lit cells, so unlit cells stay steady even when the bar blinks.
         */
        val blinking = bar.blink && lit
        /**
         * Limiter is checked first, so it turns unlit cells red with a glow too; only the lit ones
         * can blink.
         */
        return when {
            // Limiter: every cell red with a red glow; lit cells blink when [blink].
            bar.mode == LedMode.LIMITER -> Cell(red, outlined = false, glow = red, blinks = blinking)
            // A lit shift cell fills its zone colour with a matching glow.
            lit -> {
                val c = zoneColor(zone(index))
                Cell(c, outlined = false, glow = c, blinks = blinking)
            }
            // Unlit in launch mode: dim yellow wash.
            bar.mode == LedMode.LAUNCH -> Cell(launchFill, outlined = true, glow = null, blinks = false)
            // Plain off.
            else -> Cell(offFill, outlined = true, glow = null, blinks = false)
        }
    }

    // --- Drive-themed in-mode chase animation ------------------------------
    /** Number of chase steps. */
    const val CHASE_STEPS = 5

    val chaseFill: DTColor get() = DTDriveThemes.lampFxFill

    /** Cell → chase step: `floor(index * 5 / 16)`. */
    fun chaseStep(index: Int): Int = index * CHASE_STEPS / CELL_COUNT

    /** Whether cell [index] shows its chase overlay `elapsedMs` into the [spec] span. */
    fun chaseOn(
        index: Int,
        elapsedMs: Double,
        spec: ModeFxSpec,
    ): Boolean = ModeFxTimeline.lampOverlayOn(chaseStep(index), elapsedMs, spec)
}
