/*
 * Draws a tachometer gauge as one Compose canvas: face, bezel, track arc, red zone, ticks, numeric
 * labels, an optional launch mark, a rotating needle, a hub and a digital readout. All geometry is
 * in a 200 x 200 viewport that is scaled to the widget width. Tick and label geometry comes from
 * TachDialLook and is cached until the scale inputs change. Paths, the text paint and the glow
 * painter are created once and reused on every draw. The needle angle is read inside the draw
 * block, and it is replaced by the ModeFxTimeline angle while the fx cue asks for a sweep.
 */
package io.elvero.enginesimulator.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.cockpit.ModeFxTimeline
import io.elvero.enginesimulator.design.DTLaunch
import io.elvero.enginesimulator.design.toComposeColor

/**
 * The tachometer gauge. All instrument geometry is authored in a 200 x 200
 * viewport space and mapped to the widget by the single scale factor
 * `size.width / 200`.
 *
 * Themed by [LocalCockpitTheme].
 */
@Composable
internal fun TachDial(
    scaleMax: Double,
    redlineRpm: Double,
    redFromDeg: Double,
    labelStepRpm: Double,
    limiter: Boolean,
    digital: String,
    launchMarkDeg: Double?,
    launchMarkAlpha: Float,
    needleDeg: () -> Double,
    fx: ModeFxController,
    description: String,
    largeText: Boolean,
    modifier: Modifier = Modifier
) {
    val theme = LocalCockpitTheme.current
    // Resolved during composition because stringResource cannot be called from inside the
    // DrawScope.
    val unit = stringResource(R.string.cluster_tach_unit)
    // One Paint is shared by every text draw, so drawLabelText resets color, typeface, size and
    // spacing on each call to stop one label's settings reaching the next.
    val textPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    // Weights come from the regular (largeText = false) style, so switching largeText changes text
    // size and tracking but not the typeface.
    val fonts = remember { TachDialLook.Text.entries.associateWith { TachText.typeface(TachDialLook.type(it, false).weight) } }
    // At zero rotation the needle points straight up: its tip at (100, 20) is 64 units above the
    // pivot at (100, 84), and its base is 5.6 units wide at y = 88.
    val needle = remember { Path().apply { moveTo(97.2f, 88f); lineTo(100f, 20f); lineTo(102.8f, 88f); close() } }
    // The tail is a short counterweight ending 16 units below the pivot.
    val tail = remember { Path().apply { moveTo(96.5f, 84f); lineTo(100f, 100f); lineTo(103.5f, 84f); close() } }
    // Reused for the launch mark; rebuilt on each draw.
    val launch = remember { Path() }

    val glow = remember { TachGlowPainter() }
    // Recomputed only when scaleMax or redlineRpm change, not on every recomposition.
    val ticks = remember(scaleMax, redlineRpm) { TachDialLook.ticks(scaleMax, redlineRpm) }
    // Also keyed on labelStepRpm, which the ticks do not use.
    val labels = remember(scaleMax, redlineRpm, labelStepRpm) {
        TachDialLook.labels(scaleMax, redlineRpm, labelStepRpm)
    }

    // Exposes the whole gauge to accessibility as a single image with the caller's description.
    Box(
        modifier = modifier
            .semantics {
                contentDescription = description
                role = Role.Image
            }
            .testTag("tachDial"),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Only the width sets the scale, so the height never changes it. For example, a 400 px
            // wide box gives k = 2 and a face radius of 160 px.
            val k = size.width / 200f
            val cx = 100f
            val cy = 84f
            // Top-left (32, 16) and size 136 put the arc on a circle of radius 68 centred on the
            // pivot (100, 84).
            val arcRect = Offset(32f, 16f)
            val arcSize = Size(136f, 136f)

            withTransform({ scale(k, k, Offset.Zero) }) {
                // Face, bezel and tick rim.
                drawCircle(theme.tachFace, radius = 80f, center = Offset(cx, cy))
                drawCircle(
                    color = TachDialLook.faceStroke.toComposeColor(),
                    radius = 80f, center = Offset(cx, cy),
                    style = Stroke(width = TachDialLook.FACE_STROKE_WIDTH.toFloat())
                )
                drawCircle(
                    color = TachDialLook.innerStroke.toComposeColor(),
                    radius = 72f, center = Offset(cx, cy),
                    style = Stroke(width = 1f)
                )

                // Optional arc glow, then the track arc.
                theme.tachArcGlow?.let {
                    // Compose measures angles clockwise from 3 o'clock, so starting at 150 and
                    // sweeping 240 ends at 30 and leaves the gap at the bottom. The glow is
                    // painted before the arc so it sits underneath.
                    glow.arc(this, it, 150f, 240f, arcRect, arcSize, TachGlow.ARC_WIDTH, glow.track)
                }
                drawArc(
                    theme.tachArc, startAngle = 150f, sweepAngle = 240f, useCenter = false,
                    topLeft = arcRect, size = arcSize, style = Stroke(width = TachGlow.ARC_WIDTH)
                )

                // Redline band + at-limit tint on the red zone.
                val zStart = (redFromDeg - 90.0).toFloat()
                // Keep the sweep non-negative so the arc never collapses/inverts.
                val zLen = (120.0 - redFromDeg).toFloat().coerceAtLeast(0f)
                // The limiter glow goes under the red band, which is then drawn in the limiter
                // colour.
                if (limiter) {
                    glow.arc(this, TachGlow.limiter, zStart, zLen, arcRect, arcSize, TachGlow.RED_WIDTH, glow.red)
                }
                drawArc(
                    color = if (limiter) TachDialLook.limiterRed.toComposeColor() else TachDialLook.red.toComposeColor(),
                    startAngle = zStart, sweepAngle = zLen, useCenter = false,
                    topLeft = arcRect, size = arcSize, style = Stroke(width = TachGlow.RED_WIDTH)
                )

                // The same red is used for red ticks and red labels.
                val red = TachDialLook.red.toComposeColor()
                // The red flag takes priority over major or minor for colour, while major alone
                // picks the stroke width.
                for (t in ticks) {
                    drawLine(
                        color = if (t.red) red else (if (t.major) TachDialLook.majorTick else TachDialLook.minorTick).toComposeColor(),
                        start = Offset(t.x1.toFloat(), t.y1.toFloat()),
                        end = Offset(t.x2.toFloat(), t.y2.toFloat()),
                        strokeWidth = (if (t.major) TachDialLook.MAJOR_TICK_WIDTH else TachDialLook.MINOR_TICK_WIDTH).toFloat(),
                        cap = StrokeCap.Round
                    )
                }
                // Labels are drawn in viewport coordinates and are scaled by k along with
                // everything else.
                for (l in labels) {
                    drawLabelText(
                        largeText = largeText, paint = textPaint, fonts = fonts, scope = this,
                        text = l.text, x = l.x, y = l.y, kind = TachDialLook.Text.NUMBER,
                        color = if (l.red) red else theme.tachNum
                    )
                }

                // Launch mark, drawn behind the needle.
                launchMarkDeg?.let {
                    // The six values are read as the x, y pairs of three triangle corners.
                    val lp = CockpitPresentation.launchMarkPoints(it)
                    // The remembered path is cleared first, so the mark does not build up across
                    // frames.
                    launch.reset()
                    launch.moveTo(lp[0], lp[1])
                    launch.lineTo(lp[2], lp[3])
                    launch.lineTo(lp[4], lp[5])
                    launch.close()
                    drawPath(launch, DTLaunch.fill.toComposeColor(), alpha = launchMarkAlpha)
                }

                // Sweep-to-peak needle, hub and digital readout.
                val cue = fx.cue
                // The lambda is called at draw time, so the angle is read each time the canvas
                // draws.
                val liveDeg = needleDeg()
                val needleDeg = (
                    if (cue != null && cue.sweep) {
                        // During a sweep cue the angle comes from the timeline, given the live
                        // angle, redline, scale maximum, elapsed time and the mode's sweep
                        // duration.
                        ModeFxTimeline.needleDegrees(
                            liveDeg, redlineRpm, scaleMax, fx.elapsedMs,
                            cue.mode.fx.sweepMs
                        )
                    } else {
                        liveDeg
                    }
                    ).toFloat()
                // Rotating about the pivot turns the upright needle clockwise for positive
                // degrees, matching the red-zone angles.
                withTransform({ rotate(needleDeg, Offset(cx, cy)) }) {
                    // The optional glow is painted first so the needle body covers its centre.
                    theme.tachNeedleGlow?.let { soft ->
                        glow.path(this, soft, needle, TachGlow.NEEDLE_MEAN_WIDTH)
                    }
                    drawPath(needle, theme.tachNeedle)
                    drawPath(tail, theme.tachNeedleTail)
                }
                // The hub is drawn after the needle so it covers the needle base and the tail
                // joint.
                drawCircle(TachDialLook.hubFill.toComposeColor(), radius = 7f, center = Offset(cx, cy))
                drawCircle(
                    TachDialLook.hubStroke.toComposeColor(),
                    radius = 7f, center = Offset(cx, cy), style = Stroke(width = 1.5f)
                )
                drawCircle(TachDialLook.hubDot.toComposeColor(), radius = 2.6f, center = Offset(cx, cy))

                // The fill comes first, then the outline is drawn over it with the same box
                // geometry.
                drawRoundRect(
                    color = TachDialLook.digitalBox.toComposeColor(),
                    topLeft = Offset(TachDialLook.DIGITAL_BOX_X.toFloat(), TachDialLook.DIGITAL_BOX_Y.toFloat()),
                    size = Size(TachDialLook.DIGITAL_BOX_WIDTH.toFloat(), TachDialLook.DIGITAL_BOX_HEIGHT.toFloat()),
                    cornerRadius = CornerRadius(TachDialLook.DIGITAL_BOX_RADIUS.toFloat())
                )
                drawRoundRect(
                    color = TachDialLook.digitalBoxStroke.toComposeColor(),
                    topLeft = Offset(TachDialLook.DIGITAL_BOX_X.toFloat(), TachDialLook.DIGITAL_BOX_Y.toFloat()),
                    size = Size(TachDialLook.DIGITAL_BOX_WIDTH.toFloat(), TachDialLook.DIGITAL_BOX_HEIGHT.toFloat()),
                    cornerRadius = CornerRadius(TachDialLook.DIGITAL_BOX_RADIUS.toFloat()), style = Stroke(width = TachDialLook.DIGITAL_BOX_STROKE_WIDTH.toFloat())
                )
                // The readout switches to the limiter ink while the limiter is on.
                drawLabelText(
                    largeText = largeText, paint = textPaint, fonts = fonts, scope = this,
                    text = digital, x = TachDialLook.digitalAt.first, y = TachDialLook.digitalAt.second,
                    kind = TachDialLook.Text.DIGITAL,
                    color = if (limiter) TachDialLook.digitalLimiterInk.toComposeColor() else theme.digitalInk
                )
                drawLabelText(
                    largeText = largeText, paint = textPaint, fonts = fonts, scope = this,
                    text = unit, x = TachDialLook.unitAt.first, y = TachDialLook.unitAt.second,
                    kind = TachDialLook.Text.UNIT, color = theme.tachLabel
                )
            }
        }
    }
}

/**
 * Text is drawn on the native canvas, which inherits the current scale transform, so text size is
 * in viewport units. With center alignment, x is the horizontal centre of the text.
 */
private fun drawLabelText(
    largeText: Boolean,
    paint: Paint,
    fonts: Map<TachDialLook.Text, Typeface>,
    scope: DrawScope,
    text: String,
    x: Double,
    y: Double,
    kind: TachDialLook.Text,
    color: Color
) {
    val type = TachDialLook.type(kind, largeText)
    paint.color = color.toArgb()
    paint.typeface = fonts.getValue(kind)
    paint.textSize = type.size.toFloat()
    // Android letterSpacing is in ems, so tracking is divided by size; for example, tracking 1 at
    // size 10 gives 0.1 em.
    paint.letterSpacing = (type.tracking / type.size).toFloat()
    // Center the glyphs vertically on y.
    val baseline = y.toFloat() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
    scope.drawContext.canvas.nativeCanvas.drawText(text, x.toFloat(), baseline, paint)
}
