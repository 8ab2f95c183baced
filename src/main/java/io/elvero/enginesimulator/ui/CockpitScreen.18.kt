/*
 * Renders one cockpit pedal column from the app model's cockpit display and its pedal gate. A
 * fixed caption row sits above a track of the caller's height. The track is registered in the
 * touch registry with the pedal's target, order and haptic action, then layers an inner pedal
 * drawing and a bottom-aligned value readout. The disabled flag is read once per composition and
 * drives the touch region, readout text and colour, and accessibility state together, so they stay
 * in step.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion
import kotlin.math.roundToInt

/** One pedal: a captioned travel track with a touch region and a value readout at its bottom.
 *  A disabled pedal's value line reads a disabled label instead of a percentage. */
@Composable
internal fun PedalTrack(
    model: AndroidAppModel,
    pedal: Pedal,
    registry: TouchRegionRegistry,
    order: Int,
    trackHeight: Double,
    modifier: Modifier,
) {
    val display = model.cockpit.display
    // Each `when` here is an exhaustive expression over the three pedals, so adding a pedal fails
    // to compile until all three mappings are extended; the clutch reads `clutchPedal`, not a
    // field named like the other two.
    val fraction = when (pedal) {
        Pedal.THROTTLE -> display.throttle
        Pedal.BRAKE -> display.brake
        Pedal.CLUTCH -> display.clutchPedal
    }
    val label = when (pedal) {
        Pedal.THROTTLE -> R.string.pedal_throttle
        Pedal.BRAKE -> R.string.pedal_brake
        Pedal.CLUTCH -> R.string.pedal_clutch
    }
    val labelText = stringResource(label)
    val disabled = model.gates.pedalsDisabled
    // A disabled pedal names its state instead of showing a percentage.
    val valueText = if (disabled) {
        stringResource(R.string.pedal_value_disabled)
    } else {
        // The fraction is scaled and rounded before formatting, e.g. 0.456 becomes 45.6 and then
        // 46.
        stringResourceLatinDigits(R.string.pedal_value_percent, arrayOf((fraction * 100).roundToInt()))
    }
    val dragSource = TouchTarget.PedalTarget(pedal)
    val reducedMotion = LocalReducedMotion.current

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The caption box is a fixed 18dp tall with a 6dp bottom gap, so the track always starts
        // 24dp below the column top whatever the caption text.
        Box(
            modifier =
                Modifier.fillMaxWidth().padding(bottom = 6.dp).height(18.dp),
        ) {
            // The caption is clipped to one line with an ellipsis; `checkNotNull` throws
            // IllegalStateException if the label style has no line height.
            BasicText(
                labelText,
                modifier = Modifier.fillMaxWidth().cssLineBox(checkNotNull(PedalLook.label.lineHeight)),
                style =
                    StatusWellLayout.textStyle(PedalLook.label, PedalLook.labelColor.toComposeColor())
                        .copy(textAlign = PedalLook.labelAlign),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        // Height is applied before the surface and touch region, so the registered region covers
        // exactly the `trackHeight` area.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(trackHeight.dp)
                    .then(CockpitSurfaces.pedalTrack)
                    .cockpitTouchRegion(
                        registry = registry,
                        target = dragSource,
                        order = order,
                        disabled = disabled,
                        haptic = when (pedal) {
                            // Throttle uses the general PEDAL action, while brake and clutch have
                            // their own.
                            Pedal.THROTTLE -> HapticAction.PEDAL
                            Pedal.BRAKE -> HapticAction.BRAKE
                            Pedal.CLUTCH -> HapticAction.CLUTCH
                        },
                    ).semantics(mergeDescendants = false) {
                        // When enabled, the state description is the caption rather than the
                        // percentage; when disabled, it is the disabled label.
                        stateDescription = if (disabled) valueText else labelText
                    }.testTag("pedal${pedal.name}"),
        ) {
            // This is a different overload, chosen by its argument list, not a recursive call to
            // this function.
            PedalTrack(pedal, fraction, display, model, labelText, valueText, disabled, reducedMotion)
            // Value readout at the bottom of the track.
            Text(
                text = valueText,
                color =
                    if (disabled) {
                        // The readout colour switches on the same disabled flag as its text.
                        Color(0xFF6F7975)
                    } else {
                        Color(0xFFB6C0B7)
                    },
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
            )
        }
    }
}
