package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.DriveModeId

object ConsoleLabelRule {
    fun knobNameHideWidth(mode: DriveModeId): Double =
        if (mode == DriveModeId.SPORT_PLUS) 115.0 else 79.0

    fun allowsToolLabel(slotWidth: Double): Boolean = slotWidth > 63.0

    /**
     * Hidden when the width equals the threshold, but content exactly as wide as the container
     * still shows.
     */
    fun shows(containerWidth: Double, hideAtOrBelow: Double, contentWidth: Double): Boolean =
        containerWidth > hideAtOrBelow && contentWidth <= containerWidth
}
