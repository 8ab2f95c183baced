/*
 * Builds the cockpit's dashboard cluster in Compose, plus a helper that passes accessibility
 * activation of a touch target to the model's input. Dash reads one display snapshot from
 * model.cockpit and derives a presentation from it. It then lays out the shift LED bar, a row
 * holding the speed dial, the center module and the tach dial, and the console below that. Needle
 * angles go to the dials as lambdas that read the model, while the other dial values come from the
 * snapshot taken at the start. The panel background is drawn beneath the content and the mode-swap
 * wipe above it.
 */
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget

/**
 * Returns true in every case, so the caller always treats the activation as consumed. When
 * alreadyHandled is true it returns before forwarding, so the target is not activated a second
 * time.
 */
fun stageToolAccessibilityActivate(
    alreadyHandled: Boolean,
    model: AndroidAppModel,
    target: TouchTarget,
): Boolean {
    if (alreadyHandled) return true
    model.input.accessibilityActivate(target)
    return true
}

@Composable
internal fun Dash(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    // The snapshot is read once, and every dial, readout and the console below take their values
    // from this same object.
    val snap = model.cockpit.display
    // Derived readouts such as digital rpm, gear readout, limiter and launch mark come from here
    // and feed the tach, the center module and the console.
    val pres = presentationOf(model, snap)
    val theme = LocalCockpitTheme.current
    // Accessibility readouts for the two dials.
    val speedA11y = stringResource(
        R.string.cluster_a11y_speed,
        SpeedDialLook.spoken(snap.running, snap.speedKph),
    )
    // The spoken tach text uses the same pres.digitalRpm value that the tach shows as its digital
    // readout.
    val tachA11y = stringResource(R.string.cluster_a11y_tach, pres.digitalRpm)
    // Phase 9 is "stalled", phase 10 is "stalling"; other phases show no word.
    val phaseWord = when (snap.phase) {
        CockpitPresentation.PHASE_STALLED -> stringResource(R.string.phase_stalled)
        CockpitPresentation.PHASE_STALLING -> stringResource(R.string.phase_stalling)
        else -> ""
    }
    // The draw modifiers come before padding, so the background and the wipe cover the cluster's
    // full height, including the 10dp top inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.dashHeight.dp)
            // Body layer (under content): the theme's panel brush, cached per size instead of
            // allocated every frame.
            .drawWithCache { drawPanelBackground(theme) }
            // Clip to the cluster bounds while a mode cue is showing.
            .then(if (model.modeFx.cue != null) Modifier.clipToBounds() else Modifier)
            // Content layer (over content): the mode-swap wipe renders above the gauges.
            .drawWithContent { drawModeWipe(model) }
            .padding(top = 10.dp)
            .testTag("cluster"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The LED bar gets the full window width rather than the dash width, and it is inset by
        // the same gutter as the dial row.
        ShiftLedBar(
            bar = snap.led,
            fx = model.modeFx,
            windowWidth = metrics.width,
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
            // needleDeg is a lambda, so the dial queries model.cockpit whenever it calls it,
            // rather than taking a value from this snapshot.
            SpeedDial(
                scaleMax = snap.speedScaleMax,
                needleDeg = { speedNeedleDeg(model) },
                digital = SpeedDialLook.digital(snap.running, snap.speedKph),
                description = speedA11y,
                largeText = metrics.dashSmall,
                modifier = Modifier
                    .width(metrics.dialWidth.dp)
                    .fillMaxHeight(),
            )
            // The center module fills the gap between the two dials, anchored at the bottom.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The announcement is the empty string in every phase except stalled and stalling.
                DashMid(
                    gearReadout = pres.gearReadout,
                    state = snap.dashMid,
                    gearSize = metrics.gearSize,
                    announcement = phaseWord,
                    modifier = Modifier.width(metrics.midWidth.dp).height(metrics.midHeight.dp),
                )
            }
            // As with the speed dial, only the needle angle is read live from the model, while the
            // scale, redline, label step and launch mark come from this snapshot and presentation.
            TachDial(
                scaleMax = snap.tachScaleMax,
                redlineRpm = snap.tachRedlineRpm,
                redFromDeg = snap.tachRedFromDeg,
                labelStepRpm = snap.tachLabelStepRpm,
                limiter = pres.limiter,
                digital = pres.digitalRpm,
                launchMarkDeg = pres.launchMarkDeg,
                launchMarkAlpha = pres.launchMarkAlpha,
                needleDeg = { needleDeg(model) },
                fx = model.modeFx,
                description = tachA11y,
                largeText = metrics.dashSmall,
                modifier = Modifier.width(metrics.dialWidth.dp).fillMaxHeight(),
            )
        }
        Spacer(Modifier.height(6.dp))
        // The console receives the same snapshot and presentation as the dials, along with the
        // touch region registry.
        Console(model, snap, pres, registry, metrics)
    }
}
