/*
 * Builds the cockpit's stage area. Stage wraps everything in a BoxWithConstraints that has a paper
 * background, orbit input and accessibility grouping. StageContent then reads the box's size to
 * work out the framing and hands it to applyStageLayout. It stacks its layers in drawing order:
 * backdrop, runtime surface, labelled surface, boot cover, top-end share/picker row, inspect
 * title, bottom tool row and, while inspecting, the corner view chips. One StageOrbitPassThrough
 * instance is created in Stage and shared by the orbit input modifier and the buttons that must
 * stay tappable over the stage.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.MainActivity
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.recording.RecentRecordingShareButton

/**
 * The stage area of the cockpit: a paper-backed box that takes orbit input,
 * forms one traversal group for accessibility and, while [inspecting],
 * announces itself as a pane.
 */
@Composable
internal fun Stage(
    app: AndroidAppModel,
    registry: TouchRegionRegistry,
    m: CockpitMetrics,
    inspecting: Boolean,
    modifier: Modifier,
    stageSurface: @Composable (NativeViewportRuntime) -> Unit,
    compact: Boolean,
) {
    // The label is read here, during composition, because the semantics lambda below cannot call
    // stringResource.
    val inspectLabel = stringResource(R.string.stage_a11y_inspect)
    // Remembered so the same instance survives recomposition; the orbit input modifier and the
    // pass-through modifiers on the top-end buttons must all refer to this one object.
    val orbitPassThrough = remember { StageOrbitPassThrough() }
    val runtime = app.stage
    // The studio look only applies while the studio layout is actually shown.
    val studio =
        runtime != null && StudioStageLayout.studioShown(runtime.modelShown, runtime.scenePending)
    // The studio theme is handed to StudioToolLook.of only while the studio layout is shown;
    // otherwise it receives null.
    val look = StudioToolLook.of(if (studio) app.studioTheme else null)
    BoxWithConstraints(
        modifier =
            modifier
                .background(Palette.paper)
                .stageOrbitInput(app, app.stage != null, orbitPassThrough)
                .semantics {
                    // As a traversal group, screen readers visit the stage's children together
                    // before moving on to the rest of the cockpit.
                    isTraversalGroup = true
                    // The pane title is set only while inspecting, so accessibility services can
                    // announce the stage as a pane when inspect mode is entered.
                    if (inspecting) {
                        paneTitle = inspectLabel
                    }
                }
                .testTag("stage"),
    ) {
        // StageContent is an extension on BoxWithConstraintsScope, so it must be called inside
        // this box to read maxWidth/maxHeight and to use matchParentSize and align.
        StageContent(m, studio, inspecting, compact, app, registry, stageSurface, orbitPassThrough, look)
    }
}

/**
 * The shared stage content: framing, stage surface, boot cover, studio picker,
 * the bottom tool row with the view-preset chips and the view/inspect toggles.
 */
@Composable
internal fun BoxWithConstraintsScope.StageContent(
    metrics: CockpitMetrics,
    studioMode: Boolean,
    inspect: Boolean,
    compact: Boolean,
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    drawStage: @Composable (NativeViewportRuntime) -> Unit,
    orbitPassThrough: StageOrbitPassThrough,
    look: StudioToolLook,
) {
    // Dp values are turned into plain doubles, so a 360.dp wide box gives 360.0 here.
    val stageWidth = maxWidth.value.toDouble()
    val stageHeight = maxHeight.value.toDouble()
    // Framing depends only on the top and bottom insets and the studio, inspect and compact flags,
    // so it stays the same across recompositions unless one of these changes.
    val framing = StudioStageLayout.framing(
        metrics.insets.top,
        metrics.insets.bottom,
        studioMode,
        inspect,
        compact,
    )

    // The effect is keyed on the model, both sizes and the framing. Any change, such as a rotation
    // that swaps width and height, cancels the running call and runs applyStageLayout again with
    // the new values.
    LaunchedEffect(model, stageWidth, stageHeight, framing) {
        applyStageLayout(model, stageWidth, stageHeight, framing)
    }

    // The backdrop is emitted first so the runtime surface and everything after it draws on top.
    if (studioMode) {
        StudioBackdrop(theme = model.studioTheme, modifier = Modifier.matchParentSize())
    }

    // Draw the stage runtime when the model has one.
    model.stage?.let { runtime -> drawStage(runtime) }

    // The top edge is the same in both modes, while the bottom edge switches to the inspect value,
    // which the boot cover below uses.
    val windowTop = metrics.framingTop
    val windowBottom = if (inspect) metrics.inspectFramingBottom else metrics.framingBottom

    // Full-size surface that carries the stage's accessibility label.
    val surfaceLabel = stringResource(R.string.stage_a11y_surface)
    // This empty, full-size box exists only to carry the surface's content description and test
    // tag over the drawn runtime.
    Box(
        Modifier.matchParentSize()
            .semantics { contentDescription = surfaceLabel }
            .testTag("stageSurface")
    )

    // The cover comes after the surface so it sits above it. Its booted flag is read once here and
    // passed in as a value.
    val stageBooted = model.stageBooted
    StageBootCover(
        booted = stageBooted,
        appear = StageBootAppearFunction(model),
        framingTop = windowTop,
        framingBottom = windowBottom,
        paper = Palette.paper,
        modifier = Modifier.matchParentSize(),
    )

    // Share button and studio picker in the top-end corner.
    if (StudioStageLayout.pickerShown(studioMode, inspect)) {
        // The safe cast yields null when the context is not a MainActivity, and that null is
        // passed straight into shareRecording.
        val pickerOwner = LocalContext.current as? MainActivity
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    top = StudioStageLayout.topOffset(metrics.insets.top).dp,
                    end = StudioStageLayout.topInset(stageWidth).dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The share button sits in its own box so it can carry the same pass-through instance
            // that Stage handed to stageOrbitInput.
            Box(modifier = Modifier.stageOrbitPassThrough(orbitPassThrough)) {
                val recordingToolsDisabled = model.recordingToolsDisabled
                RecentRecordingShareButton(
                    recordingToolsDisabled,
                    { shareRecording(pickerOwner) },
                )
            }
            // The picker gets the same pass-through modifier as the share button, tied to the
            // shared instance.
            StudioPickerButton(
                model.studioOpen,
                model.studioPickerDisabled,
                stageWidth,
                OpenStudioFunction(model),
                Modifier.stageOrbitPassThrough(orbitPassThrough),
            )
        }
    }

    // The derived state makes this composable recompose only when reverse is engaged or left, not on
    // every model change it reads; remember(model) builds a new one when the model instance
    // changes.
    val reverseEngaged = remember(model) { derivedStateOf { model.cockpit.display.gear == 1 } }

    // The title is bottom-centred, at the metric offset that the inspect-mode view chips further
    // down also build on.
    if (inspect) {
        InspectTitle(
            model,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = metrics.inspectTitleBottom.dp),
        )
    }

    // The view menu is read once so the null checks and the chip calls below all see the same
    // value.
    val viewMenu = model.viewMenu
    // This is true only when a view menu exists and inspect mode is off. In that case the chips go
    // in the tool row, the leading tools get hidden = true and the reverse badge turns invisible.
    val showViewsInLandscape = viewMenu != null && !inspect
    val toolTextStyle = cssTextStyle(DT.Typography.benchText, Palette.ink)

    // Bottom tool row: leading tools and badge, view chips, then the two toggles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomCenter)
            .padding(
                start = 12.dp,
                end = 12.dp,
                bottom = StudioStageLayout.toolbarBottom(metrics.insets.bottom, inspect)
                    .dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this box all the width left after the two toggles and spacer, which
        // keeps the toggles pinned to the row's end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leading tools appear only when a stage runtime exists.
                if (model.stage != null) {
                    // In studio mode the section tool reflects the cutaway flag, otherwise the
                    // see-through flag, matching the tool that StageSectionTool.of picks for the
                    // mode.
                    StageLeadingTools(
                        app = model,
                        registry = registry,
                        slowOn = model.slowView,
                        section = StageSectionTool.of(studioMode),
                        sectionOn = if (studioMode) model.cutaway else model.seeThrough,
                        disabled = model.stageToolsDisabled,
                        hidden = showViewsInLandscape,
                        look = look,
                    )
                }
                // Reading the derived state's value here subscribes this scope only to changes in
                // whether reverse is engaged.
                if (reverseEngaged.value) {
                    // While the view chips are shown the badge keeps its place but is
                    // invisible and hidden from accessibility.
                    Text(
                        text = stringResource(R.string.stage_reverse_badge),
                        modifier = Modifier
                            .then(
                                if (showViewsInLandscape) Modifier
                                    .alpha(0f)
                                    .clearAndSetSemantics { }
                                else Modifier,
                            )
                            .padding(end = 6.dp)
                            .background(Color(0xFFFFF7DE), RoundedCornerShape(6.dp))
                            .padding(4.dp),
                        color = Color(0xFFB7791F),
                        fontSize = 11.sp,
                    )
                }
            }
            // The null check is repeated so viewMenu smart-casts to non-null; the Boolean alone
            // does not narrow it.
            if (viewMenu != null && showViewsInLandscape) {
                // In the tool row the chips get false for the flag that is true in the
                // inspect-mode call. They are marked narrow when the cockpit width is below
                // DTViewChip.NARROW_BELOW_WIDTH.
                StageViewChips(
                    model,
                    registry,
                    viewMenu,
                    false,
                    metrics.width < DTViewChip.NARROW_BELOW_WIDTH,
                    toolTextStyle,
                    Modifier.padding(end = 8.dp),
                )
            }
        }

        // The view toggle is disabled whenever there is no stage runtime; the last argument passes
        // whether a view menu exists.
        StageTool(
            stringResource(R.string.stage_a11y_view_toggle),
            TouchTarget.ViewToggle,
            registry,
            10,
            model,
            model.stage == null,
            look,
            viewMenu != null,
        ) {
            stageViewToggleIcon(toolTextStyle, look)
        }
        // A fixed 6dp gap separates the view toggle from the inspect toggle.
        Spacer(Modifier.width(6.dp))
        // The disabled flag is true only when not inspecting and controls are gated. With inspect
        // = true it is always false, so Close stays usable even while controls are disabled.
        StageTool(
            stringResource(
                if (inspect) R.string.stage_a11y_close else R.string.stage_a11y_expand,
            ),
            TouchTarget.Inspect,
            registry,
            11,
            model,
            !inspect && model.gates.controlsDisabled,
            look,
        ) {
            stageInspectIcon(inspect, look)
        }
    }

    // While inspecting, the view chips sit in the bottom-end corner above the inspect title.
    if (viewMenu != null && inspect) {
        // The bottom padding adds the inspect title's offset, its height and a gap, so the chips
        // sit just above the title in the bottom-end corner.
        StageViewChips(
            model,
            registry,
            viewMenu,
            true,
            false,
            toolTextStyle,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = 12.dp,
                    bottom = (metrics.inspectTitleBottom + DTViewChip.INSPECT_TITLE_HEIGHT + DTViewChip.INSPECT_GAP).dp,
                ),
        )
    }
}

// The view toggle shows its word, in the tool row's text style and the look's ink.
@Composable
private fun stageViewToggleIcon(style: TextStyle, look: StudioToolLook) {
    // softWrap = false and maxLines = 1 keep the toggle's word on a single line inside the tool.
    BasicText(
        stringResource(R.string.stage_view_toggle),
        style = style.copy(color = look.ink.toComposeColor()),
        softWrap = false,
        maxLines = 1,
    )
}

// Expand while the stage is docked, close while inspecting.
@Composable
private fun stageInspectIcon(inspect: Boolean, look: StudioToolLook) {
    // The icon is 20dp and tinted with the look's ink, so it follows the studio look the same way
    // the view toggle's text does.
    SymbolIcon(
        if (inspect) R.drawable.ic_ms_close else R.drawable.ic_ms_open_in_full,
        20.dp,
        look.ink.toComposeColor(),
    )
}
