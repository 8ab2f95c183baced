package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.CoolantLevel
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTFontDesign
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.DTTypography
import kotlin.math.roundToLong

/** Sizes, colors and helpers for the cockpit's mid section. */
object DashMidLook {
    const val GEAR_SIZE = 44.0
    /**
     * Taken when the width is at most 374 or the height at most 780; either limit alone is enough.
     */
    const val GEAR_SIZE_SMALL = 38.0
    const val PREFIX_GAP = 1.0
    const val INHERITED_TRACKING = -0.14
    val prefixInk: DTColor get() = DT.Colors.benchCockpitMuted
    /** Prefix type at half the gear size. */
    fun prefixType(size: Double) = DTTypography(size * 0.5, 600, size * 0.5, size * -0.03, DTFontDesign.MONOSPACED)
    /** Gear readout split into an optional prefix letter and the number. */
    data class Gear(val prefix: String?, val number: String)
    /** Transmitted `Dn` → the `D` prefix over the digits; any other readout stays whole. */
    fun gear(readout: String): Gear {
        // "D3" gives prefix "D" and number "3", and "D12" gives "12". "D", "N" or "D3a" fail the
        // whole match and stay unsplit with a null prefix.
        val drive = DRIVE.matchEntire(readout) ?: return Gear(null, readout)
        return Gear("D", drive.groupValues[1])
    }
    /**
     * The fourth argument scales with size: 44 gives 44 × -0.03 = -1.32, and 38 gives -1.14.
     */
    fun gearType(size: Double) = DTTypography(size, 600, size, size * -0.03, DTFontDesign.MONOSPACED)
    val gearInk: DTColor = DTColor(0xE8EFD8)
    const val RADIUS = 8.0
    const val PADDING_HORIZONTAL = 2.0
    const val PADDING_VERTICAL = 1.0
    val windowFill: DTColor = DTColor(0x141A19)
    val windowBorder: DTColor = DTColor(0x39433F)
    /**
     * Listed in CSS order. CssShadowsNode draws the list reversed, so the first entry ends up on
     * top.
     */
    val windowShadows: List<DTShadow> = listOf(
        DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 170), true),
        DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 13)),
    )
    const val BORDER = 1.0
    const val TRACK_WIDTH = 70.0
    const val TRACK_HEIGHT = 4.0
    const val TRACK_RADIUS = 2.0
    val trackFill: DTColor = DTColor(0x2B3432)
    const val TICK_HEIGHT = 7.0
    const val TICK_WIDTH = 1.4
    const val TICK_RADIUS = 0.7
    val tickFill: DTColor = DTColor(0xD6DBD9)
    /** Tick positions along the track: C, center, H. */
    val TICK_POSITIONS: List<Double> = listOf(0.0, 0.5, 1.0)
    const val NEEDLE_WIDTH = 2.0
    const val NEEDLE_HEIGHT = 10.0
    const val NEEDLE_RADIUS = 1.0
    /** Cold / hot endpoint labels. */
    const val TEMP_COLD = "C"
    const val TEMP_HOT = "H"
    const val TEMP_GAP = 2.0
    const val TEMP_HEIGHT = 12.0
    val tempEndType = DTTypography(9.0, 600, 9.0, -0.14, DTFontDesign.MONOSPACED)
    /** Needle fraction rounded to the nearest 1/10000. */
    fun needleFraction(coolantNeedle: Double): Double = (coolantNeedle * 10_000).roundToLong() / 10_000.0
    /** Small gear size for windows up to 374dp wide or 780dp tall. */
    fun gearSize(windowWidth: Double, windowHeight: Double): Double =
        if (windowWidth <= 374.0 || windowHeight <= 780.0) GEAR_SIZE_SMALL else GEAR_SIZE

    /** Accessibility string for the coolant level. */
    fun coolantRes(level: CoolantLevel): Int = when (level) {
        // The when has no else branch, so a new CoolantLevel will not compile until it is mapped
        // here.
        CoolantLevel.LOW -> R.string.cluster_a11y_coolant_low
        CoolantLevel.NORMAL -> R.string.cluster_a11y_coolant_normal
        CoolantLevel.RISING -> R.string.cluster_a11y_coolant_rising
    }

    /**
     * Group 1 holds the digits after D, one or more.
     */
    private val DRIVE = Regex("^D(\\d+)$")
}
