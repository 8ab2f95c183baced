package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTTypography

/** The gear head's sizes, label style and colours from the design tokens. */
object GearHeadLook {
    /**
     * These are read once, when the object is first accessed.
     */
    val minHeight: Double = DT.Sizes.gearHeadMinHeight
    val marginBottom: Double = DT.Sizes.gearHeadMarginBottom
    val gap: Double = DT.Sizes.gearHeadGap
    val label: DTTypography = DT.Typography.gearHeadText
    val labelColor: DTColor = DT.Colors.gearHeadColor

    /** The cue line's text style: the warn style when [warn] or [selector] is set, else the default cue.
     *  Its colour comes from [cueColor], where [warn] takes precedence over [selector]. */
    fun cue(selector: Boolean, warn: Boolean): DTTypography =
        if (warn || selector) DT.Typography.gearCueToneWarnText
        else DT.Typography.gearCueText

    /**
     * warn is checked first, so when both flags are set the warn colour wins.
     */
    fun cueColor(selector: Boolean, warn: Boolean): DTColor = when {
        warn -> DT.Colors.gearCueToneWarnColor
        selector -> DT.Colors.gearGateAutoGearCueColor
        else -> DT.Colors.gearCueColor
    }
}
