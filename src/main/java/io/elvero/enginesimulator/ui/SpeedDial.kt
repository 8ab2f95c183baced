/*
 * Draws a speedometer in Compose by laying out every element in a fixed 200-unit-wide space and
 * scaling it to the canvas width. Elements are painted face, rings, track arc, ticks, number
 * labels, needle, hub, then readout, so each later one sits on top. The paint, typefaces, needle
 * paths, glow painter and the tick and label lists are remembered so redraws reuse them. All text
 * goes through drawLabel on one shared Paint, and ticks go through drawTicks.
 */
package io.elvero.enginesimulator.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import io.elvero.enginesimulator.design.toComposeColor

/** Speedometer dial. [needleDeg] is read inside the draw scope, so needle movement only redraws
 *  the canvas. */
@Composable
fun SpeedDial(
    scaleMax: Double,
    needleDeg: () -> Double,
    /** Pre-formatted digital readout. */
    digital: String,
    /** Accessibility content description. */
    description: String,
    /** Large-text mode; passed to each label's size lookup. */
    largeText: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalCockpitTheme.current
    // Every label shares this Paint; drawLabel overwrites its color, typeface, size and letter
    // spacing on each call, so no label inherits settings from the one before.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
        }
    }
    val typefaces = remember {
        // A typeface is built once for each text kind; drawLabel looks it up with getValue, so
        // every kind in entries must have a key here.
        SpeedDialLook.Text.entries.associateWith { TachText.typeface(it.weight) }
    }
    val needle = remember {
        // The needle points straight up, from a base 5.6 units wide at y 88 to a tip at (100, 20),
        // which is 64 units above the hub. Rotation about the hub then turns it to the reading.
        Path().apply {
            moveTo(97.2f, 88f)
            lineTo(100f, 20f)
            lineTo(102.8f, 88f)
            close()
        }
    }
    val tail = remember {
        // The tail is a short wedge below the hub, ending at y 100. It is drawn in the same
        // rotation, so it always points opposite the tip.
        Path().apply {
            moveTo(96.5f, 84f)
            lineTo(100f, 100f)
            lineTo(103.5f, 84f)
            close()
        }
    }
    val glow = remember { TachGlowPainter() }
    // Ticks and labels are recomputed only when scaleMax changes, not on every needle move.
    val ticks = remember(scaleMax) { SpeedDialLook.ticks(scaleMax) }
    val labels = remember(scaleMax) { SpeedDialLook.labels(scaleMax) }

    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                role = Role.Image
            }
            .testTag("speedDial")
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The hub sits at the center of the track arc's box: 32 + 136/2 = 100 and 16 + 136/2 =
            // 84.
            val center = Offset(100f, 84f)
            // The dial is laid out in a 200-unit wide space and scaled to the canvas width.
            val scale = size.width / 200f
            withTransform({
                scale(scale, scale, Offset.Zero)
            }) {
                // Face + the two rings
                drawCircle(palette.tachFace, 80f, center)
                drawCircle(
                    SpeedDialLook.faceStroke.toComposeColor(),
                    80f,
                    center,
                    style = Stroke(width = SpeedDialLook.FACE_STROKE_WIDTH.toFloat()),
                )
                drawCircle(
                    SpeedDialLook.innerStroke.toComposeColor(),
                    72f,
                    center,
                    style = Stroke(width = 1f),
                )

                // Track arc from 150° sweeping 240° (r 68), with an optional glow underneath.
                val railTopLeft = Offset(32f, 16f)
                // Angles run clockwise from 3 o'clock, so the arc starts at lower left (150°) and
                // ends at 390° = 30° at lower right, leaving a 120° gap at the bottom.
                val railSize = Size(136f, 136f)
                // The glow is painted before the arc so the arc covers its center, and it is
                // skipped when the palette has no arc glow.
                palette.tachArcGlow?.let {
                    glow.arc(this, it, 150f, 240f, railTopLeft, railSize, TachGlow.ARC_WIDTH, glow.track)
                }
                drawArc(
                    color = palette.tachArc,
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = railTopLeft,
                    size = railSize,
                    style = Stroke(width = TachGlow.ARC_WIDTH),
                )

                // Ticks
                drawTicks(ticks)

                // Number labels
                for (label in labels) {
                    drawLabel(textPaint, typefaces, label.text, label.x, label.y, SpeedDialLook.Text.NUMBER, palette.tachNum, largeText)
                }

                // Needle and tail rotate around the hub.
                rotate(needleDeg().toFloat(), center) {
                    // The glow is drawn inside the rotation so it follows the needle, and before
                    // the needle so it stays underneath.
                    palette.tachNeedleGlow?.let {
                        glow.path(this, it, needle, TachGlow.NEEDLE_MEAN_WIDTH)
                    }
                    drawPath(needle, palette.tachNeedle)
                    drawPath(tail, palette.tachNeedleTail)
                }

                // Center hub
                drawCircle(SpeedDialLook.hubFill.toComposeColor(), 7f, center)
                // This outline shares the fill's 7-unit radius, so it draws the hub's edge. The
                // dot is painted after it so it stays on top.
                drawCircle(SpeedDialLook.hubStroke.toComposeColor(), 7f, center, style = Stroke(width = 1.5f))
                drawCircle(SpeedDialLook.hubDot.toComposeColor(), 2.6f, center)

                // Digital readout box, value and unit.
                drawRoundRect(
                    SpeedDialLook.digitalBox.toComposeColor(),
                    topLeft = Offset(62f, 114f),
                    size = Size(76f, 26f),
                    cornerRadius = CornerRadius(5f, 5f),
                )
                // This outline repeats the box geometry above, so both calls must change together.
                drawRoundRect(
                    SpeedDialLook.digitalBoxStroke.toComposeColor(),
                    topLeft = Offset(62f, 114f),
                    size = Size(76f, 26f),
                    cornerRadius = CornerRadius(5f, 5f),
                    style = Stroke(width = 1f),
                )
                drawLabel(textPaint, typefaces, digital, 100.0, 126.5, SpeedDialLook.Text.DIGITAL, palette.digitalInk, largeText)
                // The unit sits at y 150, below the readout box, which ends at 114 + 26 = 140.
                drawLabel(textPaint, typefaces, SPEED_UNIT, 100.0, 150.0, SpeedDialLook.Text.UNIT, SpeedDialLook.unitInk.toComposeColor(), largeText)
            }
        }
    }
}

private const val SPEED_UNIT = "km/h"

private fun DrawScope.drawLabel(
    paint: Paint,
    typefaces: Map<SpeedDialLook.Text, Typeface>,
    text: String,
    x: Double,
    y: Double,
    kind: SpeedDialLook.Text,
    color: Color,
    largeText: Boolean,
) {
    // The size comes from the text kind and the large-text flag, and it also feeds the letter
    // spacing below.
    val size = kind.size(largeText).toFloat()
    paint.color = color.toArgb()
    paint.typeface = typefaces.getValue(kind)
    paint.textSize = size
    // Letter spacing is in ems, so -0.14 / size ems times size always gives -0.14 units. For
    // example, size 14 gives -0.01 em.
    paint.letterSpacing = (-0.14 / size).toFloat()
    // The baseline is placed so the text's vertical center lands on y, using font metrics.
    val baseline = y.toFloat() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
    // Ascent is negative and descent positive; with ascent -10 and descent 3, the baseline lands
    // at y + 3.5. The native canvas still carries the DrawScope scale, so x and y stay in dial
    // units, and x is the horizontal center because the paint is center-aligned.
    drawIntoCanvas { it.nativeCanvas.drawText(text, x.toFloat(), baseline, paint) }
}

private fun DrawScope.drawTicks(
    ticks: List<SpeedDialLook.Tick>,
) {
    // Both colors are converted once per draw instead of once per tick.
    val majorColor = SpeedDialLook.majorTick.toComposeColor()
    val minorColor = SpeedDialLook.minorTick.toComposeColor()
    for (tick in ticks) {
        // Round caps extend each line by half its stroke width past both endpoints.
        drawLine(
            color = if (tick.major) majorColor else minorColor,
            start = Offset(tick.x1.toFloat(), tick.y1.toFloat()),
            end = Offset(tick.x2.toFloat(), tick.y2.toFloat()),
            strokeWidth = (if (tick.major) SpeedDialLook.MAJOR_TICK_WIDTH else SpeedDialLook.MINOR_TICK_WIDTH).toFloat(),
            cap = StrokeCap.Round,
        )
    }
}
