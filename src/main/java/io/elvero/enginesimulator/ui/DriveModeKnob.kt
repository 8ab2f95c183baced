package io.elvero.enginesimulator.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.KnobHint
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.design.toComposeColor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max

/**
 * The Drive Mode readout inside its tappable cell: a material knob plus the
 * mode name. The knob: a drop shadow, a shaded body with rim and bezel ring,
 * a pointer groove at the mode's angle, and position dots with the current
 * one lit.
 *
 * The hint (`KnobHint`) plays here once eligible: after a delay the knob
 * spins briefly unless the mode changes first. With Reduced Motion the hint
 * is reported shown without spinning.
 */
@Composable
internal fun DriveModeKnob(
    mode: DriveModeId,
    disabled: Boolean,
    pressed: Boolean,
    hintEligible: Boolean,
    onHintShown: () -> Unit,
    interaction: Modifier,
    modifier: Modifier = Modifier,
    /**
     * The available width; the mode name hides when `ConsoleLabelRule`
     * says it doesn't fit. `null` = unconstrained: the name always shows.
     */
    availableWidth: Double? = null,
) {
    val reduced = LocalReducedMotion.current
    // body-local turn: 0 settled, the hint angle mid-spin.
    val turn = remember { mutableFloatStateOf(0f) }
    // The effect is keyed only on hintEligible, so it reads the latest mode and callback through
    // these instead of restarting when they change.
    val currentMode by rememberUpdatedState(mode)
    val onHintCompleted by rememberUpdatedState(onHintShown)
    // A mode change before or during the spin ends the hint early; it still
    // counts as shown. The turn always settles back to 0, also on cancel.
    LaunchedEffect(hintEligible) {
        if (!hintEligible) return@LaunchedEffect
        // With Reduced Motion the hint is reported shown at once. The turn is never touched.
        if (reduced) {
            onHintCompleted()
            return@LaunchedEffect
        }
        // The mode at the start of the hint. Any later mode that differs from it interrupts the
        // hint.
        val start = currentMode
        try {
            // This returns null when the delay runs out with the mode unchanged. A non-null result
            // means the mode changed before the spin began.
            val interruptedBeforeSpin = withTimeoutOrNull(KnobHint.DELAY_MS) {
                snapshotFlow { currentMode }.first { it != start }
            } != null
            if (interruptedBeforeSpin) {
                turn.floatValue = 0f
                onHintCompleted()
                return@LaunchedEffect
            }
            // The first frame after the delay is time zero, so the spin starts at elapsed 0 and
            // not at the moment the effect began.
            val startNanos = withFrameNanos { it }
            while (true) {
                // Frame time is in nanoseconds and is converted to seconds. For example,
                // 500_000_000 ns becomes 0.5.
                val elapsed = (withFrameNanos { it } - startNanos) / 1e9
                // The mode is checked before the angle is set, so the frame where the mode changes
                // never draws another hint angle.
                if (currentMode != start) break
                if (elapsed >= KnobHint.PLAY_SECONDS) break
                turn.floatValue = KnobHint.angle(elapsed).toFloat()
            }
            // The turn settles before completion is reported. The finally block repeats this when
            // the effect is cancelled; cancellation skips onHintCompleted.
            turn.floatValue = 0f
            onHintCompleted()
        } finally {
            turn.floatValue = 0f
        }
    }

    val labelText = stringResource(mode.labelRes)
    // The Drive Mode name takes the mode's colour.
    val labelColor = DriveModeKnobLook.color(mode).toComposeColor()
    val labelStyle = StatusWellLayout.textStyle(
        DTDash.Knob.name,
        labelColor,
    )
    val measurer = rememberTextMeasurer()
    // The measured width is in pixels and is divided by density to get dp. For example, 60px at
    // density 2 gives 30dp.
    val labelInkWidthDp = measurer.measure(text = labelText, style = labelStyle)
        .size.width / LocalDensity.current.density
    // knob 44 + name gap 4 + padding-end 6, plus a 2dp slack.
    val labelRequire = labelInkWidthDp + 54.0 + 2.0
    // A null width short-circuits, so ConsoleLabelRule is only consulted when a width is given.
    val showLabel = availableWidth == null || ConsoleLabelRule.shows(
        containerWidth = availableWidth,
        hideAtOrBelow = ConsoleLabelRule.knobNameHideWidth(mode),
        // the measured label width, floored at the 80dp cell minimum
        contentWidth = max(DTDash.Knob.MIN_WIDTH, labelRequire),
    )
    // The cell is at least 80dp wide with the name and 44dp for the knob alone. Height is always
    // 44dp.
    val cellSize = modifier
        .defaultMinSize(minWidth = (if (showLabel) DTDash.Knob.MIN_WIDTH else DTDash.Knob.SIZE).dp)
        .height(DTDash.Knob.HEIGHT.dp)
        .pressFeedback(pressed)
    // Padding comes after the interaction modifier, so the end padding stays inside the tappable
    // area.
    val cellModifier = cellSize
        .graphicsLayer { alpha = if (disabled) DTDash.Knob.DISABLED_OPACITY.toFloat() else 1f }
        .then(interaction)
        .padding(end = (if (showLabel) DTDash.Knob.PADDING_RIGHT else 0.0).dp)

    Row(
        modifier = cellModifier,
        horizontalArrangement = Arrangement.spacedBy(DTDash.Knob.GAP.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // -- the knob: position dots, shadow, and the body carrying the
        // groove, drawn in a 44-unit box scaled to the cell.
        Canvas(Modifier.size(DTDash.Knob.SIZE.dp)) {
            // Drawing uses a 44-unit box. s converts units to pixels, so a 121px canvas gives s =
            // 2.75.
            val s = size.width / 44f
            val center = Offset(22f, 22f)
            // Pivoting at the origin keeps unit (0,0) at the canvas's top-left.
            withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                // Position dots: the current one gets a soft glow in the
                // mode colour; dotFill colours each dot.
                DriveModeId.entries.forEach { position ->
                    val (cx, cy) = DriveModeKnobLook.detent(position)
                    val dotCenter = Offset(cx.toFloat(), cy.toFloat())
                    // The glow is drawn before the dot so the dot sits on top of it.
                    if (position == mode) {
                        val glowRadius = DriveModeKnobLook.dotGlowRadius.toFloat()
                        // Each stop's alpha is scaled by the label colour's own alpha.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colorStops = *DriveModeKnobLook.dotGlowStops
                                    .map { (loc, a) -> loc.toFloat() to labelColor.copy(alpha = labelColor.alpha * a.toFloat()) }
                                    .toTypedArray(),
                                center = dotCenter,
                                radius = glowRadius,
                            ),
                            radius = glowRadius,
                            center = dotCenter,
                        )
                    }
                    drawCircle(
                        color = DriveModeKnobLook.dotFill(position, mode).toComposeColor(),
                        radius = DTDash.Knob.DOT_RADIUS.toFloat(),
                        center = dotCenter,
                    )
                }
                // Drop shadow under the body.
                drawCircle(
                    color = DTDash.Knob.shadowColor.toComposeColor(),
                    radius = DTDash.Knob.SHADOW_RADIUS.toFloat(),
                    center = Offset(center.x, DTDash.Knob.SHADOW_CENTER_Y.toFloat()),
                )
                // Body, rim, bezel and groove turn together with the hint's
                // turn; the groove is further rotated to the mode's angle.
                withTransform({ rotate(turn.floatValue, pivot = center) }) {
                    val (shadeCx, shadeCy) = DriveModeKnobLook.bodyShadeCenter
                    drawCircle(
                        brush = Brush.radialGradient(
                            colorStops = *DTDash.Knob.bodyShade
                                .map { stop -> stop.location.toFloat() to stop.color.toComposeColor() }
                                .toTypedArray(),
                            center = Offset(shadeCx.toFloat(), shadeCy.toFloat()),
                            radius = DriveModeKnobLook.bodyShadeRadius.toFloat(),
                        ),
                        radius = DTDash.Knob.BODY_RADIUS.toFloat(),
                        center = center,
                    )
                    // The body rim, then the bezel ring just inside it.
                    drawCircle(
                        color = DTDash.Knob.bodyStroke.toComposeColor(),
                        radius = DTDash.Knob.BODY_RADIUS.toFloat(),
                        center = center,
                        style = Stroke(width = DTDash.Knob.BODY_STROKE_WIDTH.toFloat()),
                    )
                    // The bezel ring sits at radius 15.2, inside the rim at 16.
                    drawCircle(
                        color = DTDash.Knob.bezelStroke.toComposeColor(),
                        radius = DTDash.Knob.BEZEL_RADIUS.toFloat(),
                        center = center,
                        style = Stroke(width = DTDash.Knob.BEZEL_STROKE_WIDTH.toFloat()),
                    )
                    // The pointer groove.
                    withTransform({ rotate(DriveModeKnobLook.angle(mode).toFloat(), pivot = center) }) {
                        // Before rotation the groove points straight up, from 5 to 13.6 units out
                        // from center, staying inside the bezel.
                        drawLine(
                            color = DTDash.Knob.grooveStroke.toComposeColor(),
                            start = Offset(center.x, DTDash.Knob.GROOVE_INNER.toFloat()),
                            end = Offset(center.x, DTDash.Knob.GROOVE_OUTER.toFloat()),
                            strokeWidth = DTDash.Knob.GROOVE_WIDTH.toFloat(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
        // -- the label: hidden when the available width is too tight.
        if (showLabel) {
            // single line in a line-height box.
            BasicText(
                text = labelText,
                modifier = Modifier.cssLineBox(checkNotNull(DTDash.Knob.name.lineHeight)),
                style = StatusWellLayout.textStyle(DTDash.Knob.name, labelColor),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
