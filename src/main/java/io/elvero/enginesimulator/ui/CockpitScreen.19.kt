/*
 * Draws one cockpit pedal as a vertical track: a thin gauge bar whose height follows the displayed
 * pedal value, a pedal face that CockpitSurfaces transforms by that value, and, for the clutch
 * only, a band marking the clutch bite. The displayed value drives everything shown, and it is
 * animated unless reduceMotion is set. The outer BoxWithConstraints supplies the track height that
 * the bar, the bite band and the face size are all derived from. The semantics block presents the
 * pedal to accessibility services as a 0..1 progress control, and progress changes it receives are
 * written back to the model's cockpit state.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
internal fun PedalTrack(
    pedal: Pedal,
    displayed: Double,
    snapshot: CockpitSnapshot,
    model: AndroidAppModel,
    description: String,
    stateText: String,
    disabled: Boolean,
    reduceMotion: Boolean,
) {
    // The animation always runs; with reduceMotion the face ignores it.
    val animatedFraction = animateFloatAsState(targetValue = displayed.toFloat())
    BoxWithConstraints {
        // The track height is kept as a plain dp number in Double so the size arithmetic below can
        // stay in Double and convert back with .dp.
        val trackHeight = maxHeight.value.toDouble()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    contentDescription = description
                    stateDescription = stateText
                    // The reported value is the displayed value, not the animated one, so
                    // accessibility services read the target position.
                    progressBarRangeInfo = ProgressBarRangeInfo(displayed.toFloat(), 0f..1f, steps = 9)
                    if (disabled) {
                        this.disabled()
                    }
                    // The return value reports whether the action was handled, so a disabled pedal
                    // rejects the change and leaves the model untouched.
                    setProgress { value ->
                        if (!disabled) {
                            model.onUserAction()
                            // Clamping keeps the stored pedal value within 0..1 whatever value
                            // arrives.
                            model.cockpit.setPedal(pedal, value.toDouble().coerceIn(0.0, 1.0))
                        }
                        !disabled
                    }
                },
        ) {
            // The throttle face sits slightly further from the left edge than the other pedals.
            val faceInset = if (pedal == Pedal.THROTTLE) 10.dp else 7.dp
            // The face keeps a 10dp right margin beside the gauge bar and never gets narrower than
            // 8dp; for example, a 60dp wide track gives a throttle face of 60 − 10 − 10 = 40dp.
            val faceWidth = (maxWidth - faceInset - 10.dp).coerceAtLeast(8.dp)
            // The face leaves 40dp of the track free but is at least 24dp tall, so a 50dp track
            // still gets a 24dp face.
            val faceHeight = (trackHeight - 40.0).coerceAtLeast(24.0).dp
            // takeIf turns the bite into null for every pedal other than the clutch, so the band
            // below is drawn only there.
            val bite = snapshot.clutchBite?.takeIf { pedal == Pedal.CLUTCH }
            if (bite != null) {
                // The band is placed by distance from the bottom edge, in the same dp units as the
                // track height.
                val band = PedalBiteLook.band(trackHeight, bite)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-3).dp, y = (-band.bottom).dp)
                        .width(3.dp)
                        .height(band.height.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(PedalBiteLook.color(bite, displayed).toComposeColor()),
                )
            }
            // The gauge bar starts 6dp above the bottom and grows to 90% of the track plus 4dp;
            // for example, a 200dp track at 0.5 gives a bar of 0.5 × 200 × 0.9 + 4 = 94dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-3).dp, y = (-6).dp)
                    .width(3.dp)
                    .height((displayed * trackHeight * 0.9 + 4.0).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (pedal == Pedal.THROTTLE) LocalCockpitTheme.current.throttleGauge else Color(0xFFE8845F)),
            )
            // Fills the track behind the semantics node, so the face group's styling covers the
            // whole track area.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(CockpitSurfaces.pedalFaceGroup(disabled)),
                contentAlignment = Alignment.TopStart,
            ) {
                // With reduced motion the face follows the displayed value directly.
                val progress = remember(reduceMotion, displayed, animatedFraction) {
                    { if (reduceMotion) displayed.toFloat() else animatedFraction.value }
                }
                // Hint glyph centred on the face, with a darker copy one stroke lower as its shadow.
                val drawHint = remember<CacheDrawScope.() -> DrawResult>(displayed) {
                    {
                        // The hint path is laid out on a 24-unit grid, and unit scales that grid
                        // into a 22dp square.
                        val pedalHintMaxPx = 22.dp.toPx()
                        val unit = pedalHintMaxPx / 24f
                        val stroke = 1.dp.toPx()
                        val canvasWidth = size.width
                        val canvasHeight = size.height
                        // Centres the hint square on the face; the copy one stroke lower extends
                        // hintBounds by that stroke so the layer holds both paths.
                        val x = (canvasWidth - pedalHintMaxPx) / 2f
                        val y = (canvasHeight - pedalHintMaxPx) / 2f
                        val origin = Offset(x, y)
                        val lightPath = pedalHintPath(origin, unit)
                        val darkPath = pedalHintPath(Offset(origin.x, origin.y + stroke), unit)
                        val hintBounds = Rect(origin.x, origin.y, origin.x + pedalHintMaxPx, origin.y + pedalHintMaxPx + stroke)
                        // The Paint is allocated once per cache build, and only its alpha changes
                        // on each draw.
                        val opacity = Paint()
                        onDrawWithContent {
                            drawContent()
                            // An alpha of zero skips the layer entirely, so a hidden hint adds no
                            // drawing work.
                            val alpha = CockpitPresentation.pedalHintAlpha(displayed)
                            if (alpha > 0f) {
                                opacity.alpha = alpha
                                // Drawing both paths into one layer, then compositing it at the
                                // shared alpha, fades the glyph and its shadow as one image
                                // instead of letting the shadow show through the faded light path.
                                drawIntoCanvas { canvas ->
                                    canvas.saveLayer(hintBounds, opacity)
                                    drawPath(darkPath, Color(0x77000000))
                                    drawPath(lightPath, Color.White)
                                    canvas.restore()
                                }
                            }
                        }
                    }
                }
                // The transform receives the progress lambda, so the value is read when
                // CockpitSurfaces invokes it rather than at this point in composition.
                Column(
                    modifier = Modifier
                        .offset(x = faceInset, y = 10.dp)
                        .width(faceWidth)
                        .height(faceHeight)
                        .then(CockpitSurfaces.pedalFaceTransform(progress))
                        .then(CockpitSurfaces.pedalFace)
                        .drawWithCache(drawHint)
                        .padding(horizontal = 5.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Four grooves spread evenly down the face, using the padded height that is
                    // left over.
                    repeat(4) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(DT.Sizes.pedalFaceIHeight.dp)
                                .then(CockpitSurfaces.pedalGroove),
                        )
                    }
                }
            }
        }
    }
}
