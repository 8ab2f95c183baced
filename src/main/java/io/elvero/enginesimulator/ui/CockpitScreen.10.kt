package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget

fun stageToolAccessibilityActivate(
    alreadyHandled: Boolean,
    model: AndroidAppModel,
    target: TouchTarget,
): Boolean {
    // When another handler has already consumed the activation, the target is not activated a
    // second time. True is returned in both cases, so the event always counts as consumed.
    if (alreadyHandled) return true
    model.input.accessibilityActivate(target)
    return true
}

@Composable
private fun Dash(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    // The snapshot is read once here and shared by the readouts below. This keeps the speed, tach,
    // gear and phase text consistent within one composition.
    val snap = model.cockpit.display
    val pres = presentationOf(model, snap)
    val theme = LocalCockpitTheme.current
    // Accessibility readouts for the two dials.
    val speedA11y = stringResource(
        R.string.cluster_a11y_speed,
        SpeedDialLook.spoken(snap.running, snap.speedKph),
    )
    val tachA11y = stringResource(R.string.cluster_a11y_tach, pres.digitalRpm)
    // Phase 9 is "stalled", phase 10 is "stalling"; other phases show no word.
    val phaseWord = when (snap.phase) {
        9 -> stringResource(R.string.phase_stalled)
        10 -> stringResource(R.string.phase_stalling)
        else -> ""
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.dashHeight.dp)
            // Body layer (under content): dark backing + subtle rounded body + shift-LED halo
            // backdrop. Cached per-theme instead of allocating gradients every frame.
            .drawWithCache {
                val body = theme.dashBody
                val body2 = theme.dashBodyEdge
                val backing = theme.dashBacking
                val bodyA = theme.dashBodyEdgeAlpha
                val bodyStroke = theme.outline
                val outerAlphaTop = theme.dashHaloOuterAlphaTop
                val outerAlphaBot = theme.dashHaloOuterAlphaBottom
                val innerAlpha = theme.dashHaloInnerAlpha
                val ledTrack = theme.ledTrack
                // Halo center takes the theme's color for the LED bar's center step.
                val ledCenter = theme.displayShiftLedColor((theme.displayShiftLedTotal / 2).toFloat())
                onDrawBehind {
                    // The backing fills the whole rect first, so the areas outside the rounded
                    // body's 18px corners show the backing color.
                    drawRect(backing)
                    drawRoundRect(
                        Brush.verticalGradient(listOf(body, body2)),
                        cornerRadius = CornerRadius(18f, 18f),
                    )
                    drawRoundRect(
                        bodyStroke,
                        cornerRadius = CornerRadius(18f, 18f),
                        style = Stroke(1f),
                    )
                    // The halo is a 14px strip along the top edge. Its gradient runs from 20% to
                    // 80% of the width. At a width of 1000px it is transparent up to x=200, peaks
                    // at x=500, and is transparent again from x=800. Gradient edges clamp, so the
                    // areas outside that span stay transparent.
                    val w = size.width
                    drawRect(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                ledTrack.copy(alpha = innerAlpha),
                                ledCenter.copy(alpha = outerAlphaBot),
                                ledTrack.copy(alpha = innerAlpha),
                                Color.Transparent,
                            ),
                            startX = w * 0.20f,
                            endX = w * 0.80f,
                        ),
                        topLeft = Offset(0f, 0f),
                        size = Size(w, 14f),
                    )
                }
            }
            // Clip to the cluster bounds while a mode cue is showing.
            .then(if (model.modeFx.cue != null) Modifier.clipToBounds() else Modifier)
            // Content layer (over content): bezel/hairline render above the gauges.
            .drawWithContent {
                // Children draw first, so the bezel and the top highlight paint over the gauges.
                drawContent()
                val topHi = theme.dashTopHighlight
                val bezel = theme.bezel
                // Only the top 12px of the rounded bezel stroke is kept. This leaves a curved lip
                // at the top edge without an outline around the whole cluster.
                clipRect(0f, 0f, size.width, 12f) {
                    drawRoundRect(
                        bezel,
                        cornerRadius = CornerRadius(18f, 18f),
                        style = Stroke(2f),
                    )
                }
                // A 1px highlight line runs across the full width at y=0.
                drawRect(topHi, topLeft = Offset(0f, 0f), size = Size(size.width, 1f))
            }
            .padding(top = 10.dp)
            .testTag("cluster"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar is told the full dash width, while the gutter padding insets its drawn area.
        ShiftLedBar(
            led = snap.led,
            fx = model.modeFx,
            dashWidthDp = metrics.width,
            modifier = Modifier.padding(horizontal = metrics.gutter.dp),
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.dashRowHeight.dp)
                .padding(horizontal = metrics.gutter.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // readSettledMax is a lambda, so the dial queries model.cockpit whenever it calls it,
            // rather than taking a value from this snapshot.
            SpeedDial(
                scaleMax = snap.speedScaleMax,
                readSettledMax = { model.cockpit.dashSpeedMax() },
                digitalText = SpeedDialLook.digital(snap.running, snap.speedKph),
                a11yText = speedA11y,
                small = metrics.dashSmall,
                modifier = Modifier
                    .width(metrics.dialWidth.dp)
                    .fillMaxHeight(),
            )
            // The center module fills the gap between the two dials, anchored at the bottom.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                DashMid(
                    mid = pres.gearReadout,
                    mode = snap.dashMid,
                    gearSize = metrics.gearSize,
                    phaseText = phaseWord,
                    modifier = Modifier.width(metrics.midWidth.dp).height(metrics.midHeight.dp),
                )
            }
            TachDial(
                scaleMax = snap.tachScaleMax,
                redlineRpm = snap.tachRedlineRpm,
                peakRedDeg = snap.tachRedFromDeg,
                labelStepRpm = snap.tachLabelStepRpm,
                limiter = pres.limiter,
                digitalText = pres.digitalRpm,
                launchMarkDeg = pres.launchMarkDeg,
                launchMarkAlpha = pres.launchMarkAlpha,
                readSettledMax = { model.cockpit.dashTachMax() },
                fx = model.modeFx,
                a11yText = tachA11y,
                small = metrics.dashSmall,
                modifier = Modifier.width(metrics.dialWidth.dp).fillMaxHeight(),
            )
        }
        Spacer(Modifier.height(6.dp))
        Console(model, snap, pres, registry, metrics)
    }
}
