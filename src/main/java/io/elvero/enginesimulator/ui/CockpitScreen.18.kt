package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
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
private fun PedalTrack(
    model: AndroidAppModel,
    pedal: Pedal,
    registry: TouchRegionRegistry,
    captured: Int,
    trackHeight: Double,
    modifier: Modifier,
) {
    val display = model.cockpit.display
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
        // The fraction is rounded to a whole percent, so 0.456 reads as 46.
        stringResourceLatinDigits(R.string.pedal_value_percent, (fraction * 100).roundToInt())
    }
    val dragSource = TouchTarget.PedalTarget(pedal)
    val reducedMotion = LocalReducedMotion.current
    val travel by
        animateFloatAsState(
            targetValue = fraction.toFloat(),
            animationSpec =
                if (reducedMotion) {
                    // Reduced motion makes travel jump straight to the new fraction with no
                    // easing.
                    snap()
                } else {
                    tween(
                        durationMillis = PedalLook.faceTransitionMs,
                        easing = PedalLook.faceTransitionEasing.toComposeEasing(),
                    )
                },
            label = "pedalTravel",
        )

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The caption slot has a fixed 18 dp height and holds one ellipsized line, so the track
        // below starts at the same offset whatever the label length.
        Box(
            modifier =
                Modifier.fillMaxWidth().padding(bottom = 6.dp).height(18.dp),
        ) {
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
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(trackHeight.dp)
                    .then(CockpitSurfaces.pedalTrack)
                    .cockpitTouchRegion(
                        registry = registry,
                        target = dragSource,
                        panelNumber = captured,
                        disabled = disabled,
                        hapticAction = when (pedal) {
                            Pedal.THROTTLE -> HapticAction.PEDAL
                            Pedal.BRAKE -> HapticAction.BRAKE
                            Pedal.CLUTCH -> HapticAction.CLUTCH
                        },
                    ).semantics(mergeDescendants = false) {
                        // An enabled pedal announces its caption, not its percentage. A disabled
                        // one announces the disabled label.
                        stateDescription = if (disabled) valueText else labelText
                    }.testTag("pedal${pedal.name}"),
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Both sides are in dp, because trackHeight also sets the box height in dp. A 80
                // dp wide track counts as portrait only when it is taller than 100 dp.
                val isPortrait = trackHeight > maxWidth.value * 1.25f
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawPedalTrack(pedal, fraction, disabled, isPortrait)
                    // Under reduced motion the tire is not drawn at all, so only the track, drawn
                    // from the raw fraction, shows the pedal position.
                    if (!reducedMotion) {
                        // The tire's top edge sits at the track height minus 0.72 of a tire scaled
                        // from the track width, but never above 30% of the height. For example,
                        // with height 200 and width × tireAspect × 0.72 = 160, the result 40 is
                        // raised to 60.
                        val tire =
                            (size.height - size.width * PedalLook.tireAspect * 0.72f)
                                .coerceAtLeast(size.height * 0.3f)
                        // The tire follows the animated travel, while drawPedalTrack above uses
                        // the target fraction directly.
                        drawPedalTire(
                            pedal, travel.toDouble(), disabled,
                            Rect(Offset(0f, tire), size),
                            cornerRadius = CornerRadius(PedalLook.radiusPx, PedalLook.radiusPx),
                        )
                    }
                }
            }
            // Value readout at the bottom of the track.
            Text(
                text = valueText,
                color =
                    if (disabled) {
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
