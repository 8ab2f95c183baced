/*
 * Decides whether a console label is shown: the knob-name hide width depends on the drive mode,
 * and a label appears only when its container is wider than the threshold and its content fits.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.design.DTDash

object ConsoleLabelRule {
    fun knobNameHideWidth(mode: DriveModeId): Double =
        if (mode == DriveModeId.SPORT_PLUS) DTDash.Frame.SPORT_PLUS_NAME_HIDE_WIDTH else DTDash.Frame.KNOB_NAME_HIDE_WIDTH

    fun allowsToolLabel(slotWidth: Double): Boolean = slotWidth > DTDash.Console.LABEL_HIDE_WIDTH

    /**
     * A container of exactly hideAtOrBelow hides the label; with container 120, threshold 100 and
     * content 130, the label is still hidden.
     */
    fun shows(containerWidth: Double, hideAtOrBelow: Double, contentWidth: Double): Boolean =
        containerWidth > hideAtOrBelow && contentWidth <= containerWidth
}
