/*
 * Lays out the engine simulator's cockpit inside a BoxWithConstraints. It derives cockpit metrics
 * from the viewport size and insets, measures an optional audio-status line, computes the stage
 * height and drives the banner owner through effects, then hands the results to
 * CockpitScreenContent. Over that content it places the floating recording tools, a top row of
 * recording buttons, the reward notice, the configuration sheet, the studio picker and the
 * pending-engine dialog. Content reports the console tool slot bounds into consoleToolsBoundsState
 * through LocalConsoleToolsBounds; that state is read later in the same function, and
 * rootOffsetState converts those root-relative bounds into box coordinates.
 */
package io.elvero.enginesimulator.ui

import android.content.Context
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.elvero.enginesimulator.MainActivity
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.BannerSlotState
import io.elvero.enginesimulator.app.FilamentStageSurface
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.app.RewardedAdLoadStatus
import io.elvero.enginesimulator.cockpit.CockpitInsetsDp
import io.elvero.enginesimulator.cockpit.CockpitLayout
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.recording.RecordingControls
import io.elvero.enginesimulator.recording.RecentRecordingShareButton

/**
 * Defaults to a no-op, so bounds reported outside a provider are dropped. SimulatorScreen provides
 * a lambda that stores the bounds in consoleToolsBoundsState.
 */
internal val LocalConsoleToolsBounds =
    staticCompositionLocalOf<(Rect) -> Unit> { {} }

/**
 * checkNotNull throws IllegalStateException on first access if the token has no line height.
 * SimulatorScreen measures the audio status with this style to reserve its height.
 */
internal val audioStatusStyle: TextStyle = TextStyle(
        color = DT.Colors.benchAudioStatusColor.toComposeColor(), fontSize = DT.Typography.benchAudioStatusText.size.sp,
        lineHeight = checkNotNull(DT.Typography.benchAudioStatusText.lineHeight).sp,
        letterSpacing = DT.Typography.benchAudioStatusText.tracking.sp,
    )

// Text composable built on BasicText.
@Composable
internal fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Palette.cockpitText,
    fontSize: androidx.compose.ui.unit.TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    fontFamily: androidx.compose.ui.text.font.FontFamily? = null,
    lineHeight: androidx.compose.ui.unit.TextUnit = androidx.compose.ui.unit.TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: androidx.compose.ui.text.style.TextOverflow = androidx.compose.ui.text.style.TextOverflow.Clip,
    softWrap: Boolean = true,
) {
    // TextDirection.Content takes the direction from the text's own characters, so text reads
    // correctly even under the forced Ltr provider used for the recording overlay.
    val style = TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight,
        textDirection = TextDirection.Content,
    )
    BasicText(
        text = text, modifier = modifier, style = style,
        overflow = overflow, softWrap = softWrap, maxLines = maxLines,
    )
}

/**
 * True while any of four conditions holds: the engine is not ready, configuration is open, an ad
 * is pending, or the reward dialog is showing. Both recording buttons and the overlay take this
 * value to disable themselves.
 */
internal val AndroidAppModel.recordingToolsDisabled: Boolean get() = !engineReady || configurationOpen || adPending || rewardDialogVisible

/**
 * Composes the whole cockpit for the current constraints. All sizes are in dp as Doubles taken
 * from maxWidth and maxHeight, and density converts them to and from pixels only where measuring
 * or reading bounds.
 */
@Composable
internal fun BoxWithConstraintsScope.SimulatorScreen(
    insets: CockpitInsetsDp,
    model: AndroidAppModel,
    context: Context,
    density: Density,
    noticeWindow: RewardNoticeWindow,
    rewardSnackbarState: SnackbarHostState,
    showConfiguration: Boolean,
    configSheetVisible: MutableState<Boolean>,
    consoleToolsBoundsState: MutableState<Rect?>,
    rootOffsetState: MutableState<Offset>,
) {

    val layout = CockpitLayout(maxWidth.value.toDouble(), maxHeight.value.toDouble(), insets)
    // When fromViewport yields null the function returns before any banner owner, effect, back
    // handler or content is composed. Otherwise the metrics width is replaced with the layout's
    // control width.
    val base = CockpitMetrics.fromViewport(maxWidth.value.toDouble(), maxHeight.value.toDouble(), insets)
        ?.copy(width = layout.controlWidth) ?: return
    val slotWidth = base.width

    // A new owner is created whenever model or context changes. The DisposableEffect keyed on it
    // then disposes the old binding before binding the new one.
    val bannerOwner = remember(model, context) {
        AdMobBannerOwner(context, model.bannerProvider)
    }

    DisposableEffect(bannerOwner) {
        bindBannerEffect(bannerOwner)
    }

    // The banner row only takes space when a unit id exists and the owner reserves the slot.
    val hasBannerIdentity = model.bannerProvider?.bannerUnitId != null
    // The slot width is truncated to whole units for the height query; for example, 360.7 becomes
    // 360.
    val bannerHeight = if (hasBannerIdentity && bannerOwner.state.reserved) {
        bannerOwner.height(slotWidth.toInt())
    } else {
        0.0
    }

    var metrics = base.copy(
        bannerHeight = bannerHeight,
        regular = layout.regular,
    )

    // The string resource is read only while audio is interrupted; otherwise no status row is
    // reserved.
    val activeAudioStatus = if (model.audioInterrupted) {
        stringResource(R.string.audio_interrupted)
    } else {
        null
    }
    val measurer = rememberTextMeasurer()
    val status = activeAudioStatus
    val audioStatusHeight = if (status != null) {
        // Measured without font scaling, wrapped to the inner width of the input lane.
        val mdDensity = Density(density.density, 1f)
        // For example, at density 2.5 with an input width of 300 and a gutter of 16, the result is
        // (300 − 32) × 2.5 = 670 px. coerceAtLeast(1) keeps the width positive when gutters exceed
        // the lane, because Constraints rejects negative sizes.
        val laneInnerPx =
            (density.density * (layout.inputWidth - metrics.gutter * 2.0)).toInt().coerceAtLeast(1)
        val measured = measurer.measure(
            text = status,
            style = audioStatusStyle,
            constraints = Constraints(maxWidth = laneInnerPx),
            density = mdDensity,
        )
        // Converts back to dp and adds the top margin. For example, a 40 px tall layout at density
        // 2 gives the margin plus 20.
        DT.Sizes.benchAudioStatusMarginTop + measured.size.height.toDouble() / density.density
    } else {
        0.0
    }

    metrics = metrics.copy(audioStatusHeight = audioStatusHeight)
    // Each column reuses the same metrics with only its width replaced.
    val clusterMetrics = metrics.copy(width = layout.clusterWidth)
    val inputMetrics = metrics.copy(width = layout.inputWidth)

    val showGateNotice = model.engineReady && model.needsStartReward

    // When docked, the dash and pedals sit side by side, so the taller one plus padding above and
    // below counts; for example, a dash of 120, controls of 200 and padding of 8 give 216.
    // Stacked, the same values give 320.
    val dashAndPedals = if (layout.docked) {
        maxOf(clusterMetrics.dashHeight, inputMetrics.controlsHeight) + layout.dockPadding * 2.0
    } else {
        clusterMetrics.dashHeight + inputMetrics.controlsHeight
    }
    // The stage takes what the dashboard leaves, never less than its minimum; 44 is the
    // space held for the start-reward gate notice.
    val stageModelHeight = (metrics.height - dashAndPedals - metrics.settingsRowHeight -
        metrics.bannerRowHeight - (if (showGateNotice) 44 else 0))
        .coerceAtLeast(metrics.stageMinHeight)
    val viewportHeight = maxHeight.value.toDouble()
    // compact is passed to the content; sticky is passed as the stage overlay flag and also
    // chooses the top bound for the console tools check.
    val compact = StudioStageLayout.compact(viewportHeight, layout.sideBySide)
    val sticky = StudioStageLayout.sticky(viewportHeight, layout.sideBySide)
    val stageHeight = StudioStageLayout.stageHeight(
        stageModelHeight, viewportHeight, insets.top, layout.sideBySide,
    )
    // Without a stage this is false, which lets the top-row share button show.
    val studioShown =
        model.stage?.let {
            StudioStageLayout.studioShown(it.modelShown, it.scenePending)
        } ?: false

    // Keyed on the owner, so the banner slot carries its composition state along when the content
    // moves it to a different place in the tree.
    val bannerContent = remember(bannerOwner) {
        movableContentOf { height: Double, hidden: Boolean ->
            AdMobBannerSlot(bannerOwner, height, hidden)
        }
    }

    // The second argument folds all ad and reward activity into one busy flag: a loading rewarded
    // ad, a pending engine, a pending ad or a visible reward dialog.
    val bannerMode = BannerSlotState.mode(
        model.bannerForeground,
        model.adLoadStatus == RewardedAdLoadStatus.LOADING || model.pendingEngine != null ||
            model.adPending || model.rewardDialogVisible,
        model.bannerProvider?.bannerAllowed == true,
        model.inspecting || model.configurationOpen,
        model.bannerProvider?.adRequestsDenied == true,
    )
    // A finger on or captured by the input lane holds the banner in place.
    val held = BannerSlotState.held(
        model.bannerForeground && (model.input.pressed.isNotEmpty() ||
            model.input.captured.isNotEmpty()),
        !model.stageBootUnmounted,
    )

    // SideEffect runs after every committed recomposition, so the banner owner only receives
    // values from a composition that was actually applied.
    SideEffect {
        updateBanner(bannerOwner, slotWidth, bannerMode, held)
    }

    // Rebuilt when the input model or the display density changes, so regions stay in the current
    // pixel scale.
    val registry = remember(model.input, density.density) {
        TouchRegionRegistry(model.input, density.density)
    }

    // Movable, so the native stage surface keeps its composition state when the content relocates
    // it.
    val stageContent = remember(model) {
        movableContentOf { runtime: NativeViewportRuntime ->
            FilamentStageSurface(runtime)
        }
    }

    // Only changes to model.transmission update this value, and through it restart the gate layout
    // effect below.
    val armedControl by remember(model) { derivedStateOf { model.transmission } }

    // Restarts, cancelling the previous run, whenever column A, pedal height or the armed control
    // changes.
    LaunchedEffect(inputMetrics.columnA, inputMetrics.pedalH, armedControl) {
        layoutCockpitGate(model, inputMetrics)
    }

    // Every time the layout value changes, all input in progress is cancelled.
    LaunchedEffect(layout) {
        cancelAllInput(model)
    }

    // Holds the predictive back progress. It is shared with the content and reset by the
    // collector.
    val backProgress = remember { mutableFloatStateOf(0f) }
    // The gesture only closes an inspection while no configuration is open. collect returns only
    // when the gesture commits, so the inspection is not toggled on cancel. The finally block resets
    // progress either way.
    PredictiveBackHandler(model.inspecting && !model.configurationOpen) { progress ->
        collectBackProgressForInspection(progress, model, backProgress)
    }

    val reducedMotion = LocalReducedMotion.current

    // Density is pinned to font scale 1 to match the audio-status measurement. The bounds lambda
    // writes into state that this function reads further down, so a new slot position recomposes
    // the overlay.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, 1f),
        LocalCockpitTheme provides CockpitTheme.of(model.driveMode),
        LocalConsoleToolsBounds provides { bounds ->
            consoleToolsBoundsState.value = bounds
        },
    ) {
        CockpitScreenContent(
            model = model,
            registry = registry,
            layout = layout,
            reducedMotion = reducedMotion,
            bannerHeight = bannerHeight,
            controlWidth = slotWidth,
            insets = insets,
            backProgress = backProgress,
            metrics = metrics,
            stageContent = stageContent,
            bannerContent = bannerContent,
            inputMetrics = inputMetrics,
            audioStatus = activeAudioStatus,
            showEnginePreview = showGateNotice,
            clusterMetrics = clusterMetrics,
            bannerMode = bannerMode,
            stageHeight = stageHeight,
            compact = compact,
            stageOverlay = sticky,
        )
    }

    // Null when the context is not a MainActivity; the toggle and share callbacks then receive
    // null.
    val toolbarActivity = LocalContext.current as? MainActivity
    val recordingToolsDisabled = model.recordingToolsDisabled
    val toolSlotBounds = consoleToolsBoundsState.value
    val layoutDirection = LocalLayoutDirection.current

    // The console tools are shown only while their centre, with 24 dp to each side, lies
    // between the stage top and the bottom of the available column.
    val availableHeight = maxHeight.value -
        (if (layout.sideBySide) metrics.settingsRowHeight + metrics.bannerRowHeight else 0.0)
    // For example, a centre y of 500 px with a root offset of 100 px at density 2 gives 200 dp, so
    // the span 176–224 must start no higher than the top bound and end no lower than
    // availableHeight. The 0.5 tolerance absorbs rounding.
    val toolsInSlot = toolSlotBounds != null &&
        (toolSlotBounds.center.y - rootOffsetState.value.y) / density.density - 24f >=
        (if (sticky) stageHeight else insets.top) - 0.5 &&
        (toolSlotBounds.center.y - rootOffsetState.value.y) / density.density + 24f <=
        availableHeight + 0.5

    if (!model.inspecting && toolSlotBounds != null && toolsInSlot) {
        // The slot's pixel width is converted to dp before ConsoleToolsLayout derives the toolbar
        // width.
        val toolbarWidth = Dp(
            ConsoleToolsLayout.toolbarWidth(
                with(density) { (toolSlotBounds.right - toolSlotBounds.left).toDp() }.value.toDouble(),
            ).toFloat(),
        )
        // The overlay is laid out left to right, and the real direction is passed to
        // RecordingOverlay separately.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
            LocalCockpitTheme provides CockpitTheme.of(model.driveMode),
        ) {
            RecordingOverlay(
                toolSlotBounds, density, toolbarWidth, rootOffsetState,
                layoutDirection, model, recordingToolsDisabled, toolbarActivity,
            )
        }
    }

    // Inspection switches the button row to the inspection width.
    val stageWidth = if (model.inspecting) {
        layout.inspectionWidth
    } else {
        layout.stageWidth
    }

    // absoluteOffset and AbsoluteAlignment place the row from the left edge regardless of layout
    // direction. The padding clears the top inset plus 12.
    Row(
        modifier = Modifier
            .align(AbsoluteAlignment.TopLeft)
            .absoluteOffset(x = Dp(layout.stageX.toFloat()))
            .width(Dp(stageWidth.toFloat()))
            .padding(start = 14.dp, top = Dp(insets.top.toFloat()) + 12.dp, end = 14.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // The record control appears in this row only during inspection; outside inspection,
        // recording uses the floating overlay.
        if (model.inspecting) {
            RecordingControls(
                recordingToolsDisabled,
                { toggleRecording(toolbarActivity) },
                Modifier.width(90.dp),
            )
        }
        // The share button shows during inspection, or whenever the studio is not shown.
        if (model.inspecting || !studioShown) {
            RecentRecordingShareButton(
                recordingToolsDisabled,
                { shareRecording(toolbarActivity) },
            )
        }
    }

    // The notice is hosted here only for the COCKPIT window. When stacked and not inspecting, its
    // bottom padding is maxHeight − stageHeight but at least the bottom inset plus the banner. For
    // example, 800 − 300 = 500 against 24 + 50 = 74 gives 500.
    if (noticeWindow == RewardNoticeWindow.COCKPIT) {
        val noticeBottom = if (!model.inspecting && !layout.sideBySide) {
            (maxHeight.value - stageHeight).coerceAtLeast(insets.bottom + bannerHeight)
        } else {
            insets.bottom + bannerHeight
        }
        RewardNoticeHost(
            rewardSnackbarState,
            Modifier
                .align(Alignment.BottomCenter)
                .width(Dp(slotWidth.toFloat()))
                .padding(bottom = Dp(noticeBottom.toFloat())),
        )
    }

    // The snackbar state is handed to the sheet only for the SHEET window. Closing clears the
    // local visibility flag first and then closes configuration on the model.
    if (showConfiguration) {
        ConfigSheet(
            model,
            metrics,
            SelectEngineFunction(model),
            if (noticeWindow == RewardNoticeWindow.SHEET) rewardSnackbarState else null,
            model.configurationOpen,
            {
                configSheetVisible.value = false
                model.closeConfiguration()
            },
        )
    }

    // Always composed, with visibility driven by studioOpen. Its maximum height comes from the
    // viewport height and the system sheet limit.
    StudioPickerSheet(
        model.studioOpen,
        model.studioTheme,
        StudioPickerLook.sheetMaxHeight(maxHeight.value.toDouble(), metrics.systemSheetMaxHeight),
        insets.bottom,
        CloseStudioFunction(model),
        ChooseStudioThemeFunction(model),
    )

    // The dialog is composed only while the model flags it visible.
    if (model.rewardDialogVisible) {
        PendingEngineDialog(model)
    }
}
