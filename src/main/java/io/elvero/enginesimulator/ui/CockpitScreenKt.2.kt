/*
 * Lays out three cockpit regions: settings with an optional banner below, the stage sized by the
 * computed layout, and a recording control row placed over a measured rectangle. Inputs come from
 * AndroidAppModel, CockpitMetrics and CockpitLayout. Recording actions go through a nullable
 * MainActivity, so with no activity they do nothing. A private helper can only lower a local
 * configuration-open flag to false to match the model.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.MainActivity
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.BannerSlotState
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitInsetsDp
import io.elvero.enginesimulator.cockpit.CockpitLayout
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.recording.DriveRecordingState
import io.elvero.enginesimulator.recording.RecordingControls
import io.elvero.enginesimulator.recording.RecordingPhase
import kotlin.math.roundToInt

/**
 * Settings is drawn on every call. The banner and its bottom-inset spacer appear only when
 * bannerHeight is positive.
 */
@Composable
internal fun BannerSlotContent(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    bannerHeight: Double,
    insets: CockpitInsetsDp,
    banner: @Composable (height: Double, hidden: Boolean) -> Unit,
    bannerState: BannerSlotState.Mode,
) {
    Settings(model, registry, metrics)
    // A zero or negative height drops both the banner box and the inset spacer, so nothing but
    // Settings takes space.
    if (bannerHeight > 0.0) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(BannerSurfaceColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // The banner is told it is hidden in every mode other than ACTIVE, yet it still gets
            // the full height, so the slot keeps its size.
            banner(bannerHeight, bannerState != BannerSlotState.Mode.ACTIVE)
        }
        // Same colour as the banner, so the banner surface continues through the bottom inset.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(insets.bottom.dp)
                .background(BannerSurfaceColor),
        )
    }
}

/**
 * The stage's width and height are set here: the width comes from the layout and the height is a
 * fixed stageHeight in dp.
 */
@Composable
internal fun StageLayout(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    layout: CockpitLayout,
    stageHeight: Double,
    stageSurface: @Composable (NativeViewportRuntime) -> Unit,
    compact: Boolean,
) {
    PhysicalLayout {
        Stage(
            model, registry,
            // The stage uses the width computed by the layout.
            metrics.copy(width = layout.stageWidth),
            false,
            Modifier
                .fillMaxWidth()
                .height(stageHeight.dp),
            stageSurface,
            compact,
        )
    }
}

/**
 * The offset lambda is remembered per rect, density and width. It reads rootOffset.value when it
 * runs, so a changed root offset takes effect without a new lambda.
 */
@Composable
internal fun BoxWithConstraintsScope.RecordingOverlay(
    recordingControlRect: Rect,
    mainWindowDensity: Density,
    recordingControlWidth: Dp,
    rootOffset: MutableState<Offset>,
    recordingControlLayoutDirection: LayoutDirection,
    model: AndroidAppModel,
    disabled: Boolean,
    activity: MainActivity?,
) {
    // Center the row over the measured rect, shifted by the root offset.
    val offset = remember<Density.() -> IntOffset>(recordingControlRect, mainWindowDensity, recordingControlWidth) {
        {
            // The row is centred on the rect, minus the root offset. x subtracts half the row
            // width, and y subtracts 22dp, half the 44dp height. For example, centre x 300px,
            // width 100dp at density 2 and no root offset give x = 300 − 100 = 200.
            IntOffset(
                (
                    recordingControlRect.center.x -
                        rootOffset.value.x -
                        mainWindowDensity.run { recordingControlWidth.toPx() } / 2
                ).roundToInt(),
                (
                    recordingControlRect.center.y -
                        rootOffset.value.y -
                        mainWindowDensity.run { 22.dp.toPx() }
                ).roundToInt(),
            )
        }
    }
    // Fixed 44dp height, which matches the 22dp subtracted in the offset so the row's vertical
    // centre sits on the rect's centre.
    Row(
        modifier = Modifier
            .then(
                with(this@RecordingOverlay) {
                    // Absolute top-left alignment ignores right-to-left layout, matching the
                    // absolute pixel offset above.
                    Modifier.align(AbsoluteAlignment.TopLeft)
                },
            )
            .absoluteOffset(offset)
            .width(recordingControlWidth)
            .height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The children get recordingControlLayoutDirection, while the row's own placement stays
        // absolute.
        CompositionLocalProvider(
            LocalLayoutDirection provides recordingControlLayoutDirection,
        ) {
            // The setup controls are disabled while the model flag is set or while a recording
            // session is in any phase but IDLE. Both children have weight 1, so with a 200dp row
            // each gets (200 − 8) / 2 = 96dp.
            SavedSetupControls(
                model,
                model.setupButtonDisabled ||
                    DriveRecordingState.session.phase != RecordingPhase.IDLE,
                Modifier.weight(1f),
            )
            // Keyed on activity, so the same callback instance survives recomposition until the
            // activity changes.
            val onToggleRecording = remember(activity) {
                {
                    activity?.toggleDriveRecording()
                    // Returning Unit explicitly makes the lambda () -> Unit whatever the safe call
                    // evaluates to.
                    Unit
                }
            }
            RecordingControls(
                disabled,
                onToggleRecording,
                Modifier.weight(1f),
            )
        }
    }
}

/**
 * Does nothing when activity is null.
 */
internal fun toggleRecording(activity: MainActivity?) {
    activity?.toggleDriveRecording()
}

/**
 * Does nothing when activity is null.
 */
internal fun shareRecording(activity: MainActivity?) {
    activity?.shareDriveRecording()
}

private fun closeConfigurationIfClosed(
    model: AndroidAppModel,
    configurationOpen: MutableState<Boolean>,
) {
    // Only lowers the local flag. When the model reports configuration open, the local state is
    // left as it is.
    if (!model.configurationOpen) configurationOpen.value = false
}
