/*
 * Turns a viewport size, safe-area insets and measured banner and audio-row heights into the
 * cockpit's layout dimensions. Every dimension is a getter recomputed on each read, so values such
 * as columnB and ignitionWidth always follow the current constructor values. Responsive sizes are
 * looked up from tokens by floored width and by height, while the regular flag switches several
 * sizes to proportional formulas. fromViewport returns null for bad input instead of throwing, and
 * caps width before the constructor's checks run.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.design.DTResponsive
import kotlin.comparisons.maxOf

/**
 * Viewport-derived cockpit measurements used by the layout.
 */
data class CockpitMetrics(
    val width: Double,
    val height: Double,
    val insets: CockpitInsetsDp = CockpitInsetsDp(),
    /** Measured banner height; 0 when no banner. */
    val bannerHeight: Double = 0.0,
    /** Measured audio status row height. */
    val audioStatusHeight: Double = 0.0,
    val regular: Boolean = false,
) {
    /**
     * Invalid values throw IllegalArgumentException, so the getters can rely on a positive finite
     * width and height and on non-negative insets.
     */
    init {
        require(width.isFinite() && width > 0)
        require(height.isFinite() && height > 0)
        for (v in listOf(insets.top, insets.bottom, insets.left, insets.right)) {
            require(v.isFinite() && v >= 0)
        }
        require(audioStatusHeight.isFinite() && audioStatusHeight >= 0)
    }

    // ---- Responsive token resolution ----

    private val tokenWidth: Double get() = kotlin.math.floor(width)

    /**
     * Tokens are matched on the floored width, so a width of 390.7 resolves as 390. A token with
     * no value for the size throws IllegalStateException rather than falling back to a default.
     */
    private fun <T> resolve(token: io.elvero.enginesimulator.design.DTResponsive<T>): T =
        token.resolve(tokenWidth, height)
            ?: error("Missing layout token for $width x $height")

    // ---- Bench pedal / column geometry ----

    val pedalH: Double get() = if (regular) (height * 0.180).coerceIn(142.0, 180.0) else resolve(DT.Sizes.benchPedalH).toDouble()
    val colGap: Double get() = resolve(DT.Sizes.benchColGap).toDouble()
    val gutter: Double get() = resolve(DT.Sizes.benchGutter).toDouble()
    /**
     * Rounds down to a multiple of 1/64, so columnB takes up any fractional remainder.
     */
    val columnA: Double get() = kotlin.math.floor((width - 2 * gutter) * DT.Sizes.benchTachW * 64.0) / 64.0
    val columnB: Double get() = width - 2 * gutter - columnA - colGap
    /** Column B width left after the drive-mode control and its gap. */
    val ignitionWidth: Double get() = (columnB - clusterControlsGap) - driveModeWidth

    // ---- Dashboard ----

    /** Compact dashboard on narrow or short phones. */
    val dashSmall: Boolean get() = if (regular) false else (tokenWidth <= DTDash.Frame.SMALL_MAX_WIDTH || height <= DTDash.Frame.SMALL_MAX_HEIGHT)
    /**
     * In regular mode, two dials share what is left after the gutters, the middle frame and 16
     * units, and each dial is capped at 176.
     */
    val dialWidth: Double get() = when {
        regular -> kotlin.math.min(176.0, (width - 2 * gutter - DTDash.Frame.MID_WIDTH - 16.0) / 2.0)
        dashSmall -> DTDash.Frame.SMALL_DIAL_WIDTH
        else -> DTDash.Frame.DIAL_WIDTH
    }
    val midWidth: Double get() = if (dashSmall) DTDash.Frame.SMALL_MID_WIDTH else DTDash.Frame.MID_WIDTH
    val gearSize: Double get() = when {
        // Scales the standard gear size by the ratio of this dial width to the standard dial
        // width.
        regular -> dialWidth * DTDash.Mid.GEAR_SIZE / DTDash.Frame.DIAL_WIDTH
        dashSmall -> DTDash.Mid.SMALL_GEAR_SIZE
        else -> DTDash.Mid.GEAR_SIZE
    }
    /**
     * Both heights scale with dialWidth by view-box units, so the frame keeps its proportions at
     * any dial width.
     */
    val dashRowHeight: Double get() = dialWidth * DTDash.Frame.ROW_HEIGHT_UNITS / DTDash.Frame.VIEW_BOX_WIDTH
    val midHeight: Double get() = dialWidth * DTDash.Frame.MID_HEIGHT_UNITS / DTDash.Frame.VIEW_BOX_WIDTH
    /**
     * Evaluates to 44 + 8 = 52.
     */
    val consoleHeight: Double get() = maxOf(36.0, 44.0, 44.0, 44.0) + 8.0
    val dashHeight: Double get() = dashRowHeight + 24.0 + 6.0 + consoleHeight

    // ---- Controls / settings / framing reservations ----

    val controlsHeight: Double get() = 33.0 + pedalH + audioStatusHeight + 8

    /**
     * A visible banner takes over the bottom inset, so it is counted exactly once, either here or
     * in bannerRowHeight.
     */
    val settingsBottomInset: Double get() = if (bannerHeight > 0) 0.0 else insets.bottom
    val bannerRowHeight: Double get() = if (bannerHeight > 0) bannerHeight + insets.bottom else 0.0
    val settingsButtonHeight: Double get() = if (regular) 56.0 else 44.0
    val settingsRowHeight: Double get() = settingsButtonHeight + settingsBottomInset

    /** Toolbar framing. */
    val framingTop: Double get() = insets.top + 8.0
    val framingBottom: Double get() = 32.0

    val inspectToolbarBottom: Double get() = 10.0 + insets.bottom
    val inspectTitleBottom: Double get() = 66.0 + insets.bottom
    val inspectFramingBottom: Double get() = 70.0 + insets.bottom

    /** System sheets are capped both relatively and below the top inset. */
    val systemSheetMaxHeight: Double get() =
        kotlin.math.min(height * 0.88, height - insets.top - 24.0)

    /** Minimum stage height below the top inset. */
    val stageMinHeight: Double get() = insets.top + 162.0

    /**
     * Example: a height of 800 with cluster 200, controls 250 and settings 44 and no banner gives
     * 306. The result never drops below insets.top + 162.
     */
    fun stageHeight(clusterHeight: Double): Double {
        return maxOf(stageMinHeight, height - clusterHeight - controlsHeight - settingsRowHeight - bannerRowHeight)
    }

    /** Fixed gap and drive-mode width taken out of the ignition column. */
    val clusterControlsGap: Double get() = 6.0
    val driveModeWidth: Double get() = 72.0

    val allowsScroll: Boolean get() = height <= 520.0

    companion object {
        /**
         * Width becomes the viewport width minus the left and right insets, capped at 480. For
         * example, 400 with insets of 10 on each side gives 380, and 1000 gives 480.
         */
        fun fromViewport(width: Double, height: Double, insets: CockpitInsetsDp = CockpitInsetsDp()): CockpitMetrics? {
            if (!width.isFinite() || width <= 0 || !height.isFinite() || height <= 0) return null
            val usable = width - insets.left - insets.right
            if (!usable.isFinite() || usable <= 0) return null
            return CockpitMetrics(width = kotlin.math.min(480.0, usable.coerceAtLeast(1.0)), height = height, insets = insets)
        }
    }
}
