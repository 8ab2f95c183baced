/*
 * Builds the cockpit's bottom console row: a drive-mode knob at the start, an empty middle slot,
 * and an ignition button at the end. ConsoleToolsLayout sizes all three from the content width.
 * The middle slot reports its root bounds through LocalConsoleToolsBounds. Both controls register
 * touch regions in the shared TouchRegionRegistry and replace their semantics, so accessibility
 * clicks reach model.input.accessibilityActivate with the same TouchTarget that touch uses.
 * Pressed visuals and actions are both suppressed while model.gates reports controls disabled.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.TelltaleKind
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion

@Composable
internal fun Console(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    presentation: CockpitPresentation,
    touchRegions: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    val theme = LocalCockpitTheme.current
    val controlsDisabled = model.gates.controlsDisabled
    val driveMode = model.driveMode
    val nextDriveMode = driveMode.next()
    // A target shows as pressed only while it is in the input's pressed set and controls are
    // enabled. A touch still held when controls become disabled therefore loses its pressed look.
    val driveBoxPressed = model.input.pressed.contains(TouchTarget.DriveMode) &&
        !controlsDisabled
    val ignitionPressed = model.input.pressed.contains(TouchTarget.Ignition) &&
        !controlsDisabled
    // The spoken description names both the current mode and the mode that next() would switch to.
    val driveDescription = stringResource(
        R.string.drive_a11y_description,
        stringResource(driveMode.labelRes),
        stringResource(nextDriveMode.labelRes),
    )
    // The presentation's label is used while the engine runs or when no start reward is needed.
    // Only a stopped engine with needsStartReward true gets the ignition_ad string.
    val ignitionLabel = stringResource(
        if (snapshot.running || !model.needsStartReward) {
            presentation.ignitionLabelRes
        } else {
            R.string.ignition_ad
        }
    )
    // The content width is the full width minus one gutter on each side, clamped so it is never
    // negative. For example, width 360 and gutter 16 give 328, while width 20 and gutter 16 give 0
    // instead of -12.
    val layout = ConsoleToolsLayout.forContentWidth(
        (metrics.width - 2.0 * metrics.gutter).coerceAtLeast(0.0),
    )
    val setConsoleToolsBounds = LocalConsoleToolsBounds.current
    // The background is drawn before the padding is applied, so it covers the full console height
    // and the gutters. The padding after it insets only the children.
    val consoleModifier = Modifier
        .fillMaxWidth()
        .height(metrics.consoleHeight.dp)
        .drawWithCache { drawPanelBackground(theme) }
        .padding(horizontal = metrics.gutter.dp, vertical = 4.dp)
        .testTag("dashConsole")
    Row(
        modifier = consoleModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(layout.sideWidth.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            val showKnobMasteryHint = model.knobHintEligible
            // Keying on model keeps the same function reference across recompositions and creates
            // a new one only when the model instance changes.
            val dismissKnobMasteryHint = remember(model) { model::markKnobHintShown }
            // This region uses order 110, and the ignition region uses 100, so the two entries in
            // the shared registry carry distinct orders.
            DriveModeKnob(
                mode = driveMode,
                disabled = controlsDisabled,
                pressed = driveBoxPressed,
                hintEligible = showKnobMasteryHint,
                onHintShown = dismissKnobMasteryHint,
                interaction = Modifier
                    .cockpitTouchRegion(
                        registry = touchRegions,
                        target = TouchTarget.DriveMode,
                        order = 110,
                        disabled = controlsDisabled,
                    )
                    .testTag("driveMode")
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the knob's own child semantics, so
                        // accessibility services see only what is set here.
                        role = Role.Button
                        contentDescription = driveDescription
                        if (controlsDisabled) disabled()
                        // The lambda returns true even when controls are disabled and nothing is
                        // activated. The disabled() flag set just above is what tells services the
                        // control is inactive.
                        onClick { if (!controlsDisabled) model.input.accessibilityActivate(TouchTarget.DriveMode); true }
                    },
                availableWidth = layout.sideWidth,
            )
        }
        Spacer(Modifier.width(layout.gap.dp))
        // The slot is a fixed 44 dp tall and draws nothing. Each time it is positioned, it passes
        // its bounds in root coordinates to the callback from LocalConsoleToolsBounds.
        Box(
            modifier = Modifier
                .width(layout.toolsWidth.dp)
                .height(44.dp)
                .onGloballyPositioned { coordinates ->
                    setConsoleToolsBounds(coordinates.boundsInRoot())
                },
        )
        Spacer(Modifier.width(layout.ignitionGap.dp))
        // When the mid-dash clutch telltale is lit, the ignition button receives blocked = true.
        val clutchTelltale = TelltaleKind.CLUTCH in snapshot.dashMid.telltalesOn
        Box(
            modifier = Modifier.width(layout.sideWidth.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            IgnitionButton(
                label = ignitionLabel,
                mode = presentation.ignitionMode,
                running = snapshot.running,
                disabled = controlsDisabled,
                pressed = ignitionPressed,
                blocked = clutchTelltale,
                interaction = Modifier
                    .cockpitTouchRegion(
                        registry = touchRegions,
                        target = TouchTarget.Ignition,
                        order = 100,
                        disabled = controlsDisabled,
                    )
                    .testTag("ignitionButton")
                    .clearAndSetSemantics {
                        role = Role.Button
                        // The visible label doubles as the spoken description, so a screen reader
                        // also hears the ignition_ad text when that label is shown.
                        contentDescription = ignitionLabel
                        if (controlsDisabled) disabled()
                        onClick { if (!controlsDisabled) model.input.accessibilityActivate(TouchTarget.Ignition); true }
                    },
                multiline = false,
                availableWidth = layout.sideWidth,
            )
        }
    }
}
