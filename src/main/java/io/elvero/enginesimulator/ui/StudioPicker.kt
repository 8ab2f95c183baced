/*
 * Shows a trigger button that opens a modal bottom sheet of studio backdrop theme cards, and
 * reports the user's choices back to the caller. The caller owns the open flag: StudioPickerButton
 * asks for the sheet through onOpen, and StudioPickerSheet shows or hides it to match that flag
 * and reports sheet-driven dismissals through onClose. The sheet's dialog is only composed after
 * the first open, and it is removed again once the hide animation ends. Card taps pass through
 * StudioThemeGrid and StudioThemeCard to onPick. After each unmount, returnAccessibilityFocus
 * moves touch-exploration focus back to the trigger by finding its test tag.
 */
package io.elvero.enginesimulator.ui

import android.content.Context
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.persistence.StudioTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/*
 * Trigger button and modal sheet for choosing the studio backdrop theme.
 */

/** Root test tag for the backdrop picker modal sheet. */
public const val STUDIO_PICKER_SHEET_TAG: String = "studioPickerSheet"

/** Test tag for the picker's trigger button. */
public const val STUDIO_PICKER_TRIGGER_TAG: String = "studioPickerTrigger"

/** Theme-specific card tag for stable UI automation, independent of visible copy. */
public fun studioThemeCardTag(theme: StudioTheme): String = "studioTheme.${theme.id}"

/** Localized title for this theme's selectable option. */
public val StudioTheme.labelRes: Int
    get() = when (this) {
        // The when has no else branch, so it must name every StudioTheme value; a new theme needs
        // a branch here and in summaryRes, or this will not compile.
        StudioTheme.CLEAN -> R.string.studio_theme_clean
        StudioTheme.NIGHT -> R.string.studio_theme_night
        StudioTheme.PIT -> R.string.studio_theme_pit
        StudioTheme.BLUEPRINT -> R.string.studio_theme_blueprint
    }

/** Localized short explanation used in both the card subtitle and accessibility label. */
public val StudioTheme.summaryRes: Int
    get() = when (this) {
        // Each card reads this string twice: once as its visible subtitle and once in its combined
        // content description.
        StudioTheme.CLEAN -> R.string.studio_theme_clean_summary
        StudioTheme.NIGHT -> R.string.studio_theme_night_summary
        StudioTheme.PIT -> R.string.studio_theme_pit_summary
        StudioTheme.BLUEPRINT -> R.string.studio_theme_blueprint_summary
    }

/**
 * Stateless trigger: it never opens anything itself, it only calls onOpen, and the open flag is
 * used just to choose which accessibility action to expose.
 */
@Composable
public fun StudioPickerButton(
    open: Boolean,
    disabled: Boolean,
    stageWidth: Double,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the semantics block below.
    val a11yLabel = stringResource(R.string.studio_a11y_choose)
    // The same interaction source feeds clickable and collectIsPressedAsState; with indication set
    // to null, the background swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // One shape is shared by clip, background and border so all three draw the same rounded
    // corners.
    val shape = RoundedCornerShape(StudioPickerLook.TRIGGER_RADIUS.dp)
    Row(
        modifier = modifier
            .defaultMinSize(minWidth = StudioPickerLook.TRIGGER_MIN_WIDTH.dp, minHeight = StudioPickerLook.TRIGGER_MIN_HEIGHT.dp)
            .alpha(if (disabled) StudioPickerLook.DISABLED_OPACITY.toFloat() else 1f)
            .clip(shape)
            .background(
                if (pressed && !disabled) StudioPickerLook.triggerActiveBackground.toComposeColor()
                else StudioPickerLook.triggerBackground.toComposeColor(),
                shape,
            )
            .border(StudioPickerLook.TRIGGER_BORDER.dp, StudioPickerLook.triggerBorder.toComposeColor(), shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !disabled,
                role = Role.Button,
                onClick = { if (!disabled) onOpen() },
            )
            .semantics {
                // Expand returns !disabled, so accessibility services learn whether opening
                // succeeded. Collapse always returns false because the sheet can only be closed
                // from the sheet itself.
                contentDescription = a11yLabel
                // Expose the sheet's expanded state to accessibility services.
                if (open) collapse { false } else expand { if (!disabled) onOpen(); !disabled }
            }
            .testTag(STUDIO_PICKER_TRIGGER_TAG)
            .padding(horizontal = StudioPickerLook.triggerPaddingX(stageWidth).dp, vertical = StudioPickerLook.TRIGGER_PADDING_Y.dp),
        horizontalArrangement = Arrangement.spacedBy(StudioPickerLook.TRIGGER_GAP.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; the Row's contentDescription already names the control.
        Icon(
            StudioIcons.palette,
            contentDescription = null,
            modifier = Modifier.size(StudioPickerLook.TRIGGER_ICON.dp),
            tint = StudioPickerLook.triggerInk.toComposeColor(),
        )
        // The visible text is cleared from semantics so it is not read in addition to the Row's
        // label; softWrap false plus maxLines 1 keeps it on one line.
        BasicText(
            text = stringResource(R.string.studio_background),
            modifier = Modifier.clearAndSetSemantics {},
            style = TextStyle(
                color = StudioPickerLook.triggerInk.toComposeColor(),
                fontSize = StudioPickerLook.TRIGGER_FONT_SIZE.sp,
                fontWeight = FontWeight(StudioPickerLook.TRIGGER_FONT_WEIGHT),
                lineHeight = StudioPickerLook.TRIGGER_LINE_HEIGHT.em,
            ),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Call this on every recomposition with the caller's open flag. When the user dismisses the sheet,
 * onClose is called and the caller must set open to false; that change then drives the hide and
 * the unmount.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun StudioPickerSheet(
    open: Boolean,
    theme: StudioTheme,
    maxHeight: Double,
    bottomInset: Double,
    onClose: () -> Unit,
    onPick: (StudioTheme) -> Unit,
) {
    // The host view is captured outside the sheet, so focus is later restored in the host's
    // semantics tree rather than in the dialog's.
    val hostView = LocalView.current
    // The dialog host remains out of composition until the first open request. Once mounted, the
    // modal keeps its normal exit animation and removes itself from composition.
    var mounted by remember { mutableStateOf(open) }
    // Trace: open turns true while mounted is false, so this composition still returns early at
    // the mounted check. The SideEffect then sets mounted to true, and the next recomposition
    // builds the sheet.
    if (open && !mounted) SideEffect { mounted = true }
    // This flag and its effect sit above the early return, so they stay in composition after the
    // sheet unmounts and can still act on the flag.
    var restoreTriggerFocus by remember { mutableStateOf(false) }
    LaunchedEffect(restoreTriggerFocus) {
        if (!restoreTriggerFocus) return@LaunchedEffect
        // Waits one frame before searching for the trigger node.
        withFrameNanos { }
        returnAccessibilityFocus(hostView, STUDIO_PICKER_TRIGGER_TAG)
        // Resetting the key relaunches this effect, which exits at once, and lets the next close
        // set the flag to true again.
        restoreTriggerFocus = false
    }
    // Everything remembered below, including sheetState and hiding, leaves composition on unmount
    // and is created fresh on the next open.
    if (!mounted) return

    // The sheet-state effect below is keyed only on the sheet state, so the latest `open` and
    // `onClose` must be read through updated state.
    val openState = rememberUpdatedState(open)
    // The State holders themselves go to the collector so it reads current values when it runs;
    // the delegated properties below serve the dismiss and pick lambdas.
    val onCloseState = rememberUpdatedState(onClose)
    val currentOpen by openState
    val currentOnClose by onCloseState
    // With partial expansion skipped, the sheet moves only between Hidden and Expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Report a sheet-driven move to Hidden to the caller, but only while it still considers the
    // sheet open. The settled Hidden value before the first show is no such move.
    LaunchedEffect(sheetState) {
        // Keyed on sheetState, which stays the same object for the whole mount, so this collection
        // runs once per mount. After the target first leaves Hidden, every later pair, including
        // moves back to Hidden, reaches the collector.
        snapshotFlow { sheetState.targetValue to sheetState.isAnimationRunning }
            .dropWhile { (target, _) -> target == SheetValue.Hidden }
            .map { (target, runningAnimation) -> target to studioPickerSheetToggle(runningAnimation) }
            .collect(StudioPickerSheetCollector(openState, onCloseState))
    }

    // Records that a hide is in progress, so a reopen during it knows it must call show() to
    // reverse the animation.
    var hiding by remember { mutableStateOf(false) }
    // Each change of open cancels the previous run. On the first open, hiding is false, so nothing
    // is called here and ModalBottomSheet's own entry animation shows the sheet.
    LaunchedEffect(open) {
        if (open) {
            if (hiding) {
                hiding = false
                sheetState.show()
            }
            return@LaunchedEffect
        }

        // Hide the sheet unless it is already animating to Hidden, then wait until it is no
        // longer visible before unmounting.
        hiding = true
        // If a swipe or back press is already animating to Hidden, calling hide() again is skipped
        // and the code just waits for the sheet to become invisible.
        if (!sheetState.isAnimationRunning || sheetState.targetValue != SheetValue.Hidden) {
            try {
                // hide() throws when its animation is interrupted. ensureActive rethrows only if
                // this effect was itself cancelled by open turning true again; otherwise the code
                // goes on to wait for invisibility.
                sheetState.hide()
            } catch (cancelled: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
        }
        // Suspends until the first snapshot in which the sheet is no longer visible.
        snapshotFlow { sheetState.isVisible }.first { visible -> !visible }
        hiding = false
        // Clearing mounted drops the dialog on the next recomposition, so focus restoration is
        // requested right after.
        mounted = false
        // Unmounting disposes the sheet's dialog; move accessibility focus back to the trigger.
        restoreTriggerFocus = true
    }

    // The same title serves as the visible heading and as the pane title.
    val title = stringResource(R.string.studio_sheet_title)
    // Pick the status- and navigation-bar appearance of the sheet's dialog from the current surface luminance.
    val fullyDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Dismiss requests are forwarded only while the caller still has the sheet open, so onClose is
    // not called again during a caller-driven hide. Window insets are zeroed because the bottom
    // inset is applied as padding through sheetBottomPadding.
    ModalBottomSheet(
        onDismissRequest = { if (currentOpen) currentOnClose() },
        sheetState = sheetState,
        sheetMaxWidth = StudioPickerLook.SHEET_MAX_WIDTH.dp,
        // Gestures are only accepted while the caller wants the sheet open.
        sheetGesturesEnabled = open,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = true,
            isAppearanceLightStatusBars = !fullyDark,
            isAppearanceLightNavigationBars = !fullyDark,
        ),
    ) {
        // The sheet is rendered in its own dialog window, which keeps Android's default
        // navigation-bar contrast enforcement; turn it off there.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Runs after each composition of the sheet content. The contrast property exists only from
        // API 29 (Q), and a parent that is not a DialogWindowProvider leaves dialogWindow null, so
        // nothing is changed.
        SideEffect {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dialogWindow != null) {
                dialogWindow.isNavigationBarContrastEnforced = false
            }
        }
        // Reuse the host's word-keeping line breaks inside the sheet's dialog.
        MaterialTheme(typography = MaterialTheme.typography.keepingWords()) {
        // heightIn comes before verticalScroll, so the scroll viewport is capped at maxHeight and
        // taller content scrolls. The padding comes after the scroll, so it scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight.dp)
                .semantics {
                    // Setting a pane title lets accessibility services announce the sheet when it
                    // appears.
                    paneTitle = title
                }
                .verticalScroll(rememberScrollState())
                .padding(start = StudioPickerLook.SHEET_PADDING_X.dp, end = StudioPickerLook.SHEET_PADDING_X.dp, bottom = StudioPickerLook.sheetBottomPadding(bottomInset).dp)
                .testTag(STUDIO_PICKER_SHEET_TAG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Heading semantics let screen-reader users jump to the title with heading navigation.
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = 4.dp, bottom = 12.dp)
                    .semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.studio_sheet_help),
                modifier = Modifier.padding(bottom = StudioPickerLook.HELP_MARGIN_BOTTOM.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = StudioPickerLook.HELP_FONT_SIZE.sp,
                    lineHeight = 20.8.sp,
                ),
            )
            // Disabling gestures does not block clicks, so taps that arrive while the sheet is
            // closing are dropped here instead of changing the theme.
            StudioThemeGrid(theme = theme, onPick = { chosen ->
                if (currentOpen) onPick(chosen)
            })
        }
        }
    }
}

/**
 * Theme cards laid out in rows of two from `StudioPickerLook.rows()`. A short final row is padded
 * with equally weighted spacers so its cards keep the width of a full row.
 */
@Composable
private fun StudioThemeGrid(theme: StudioTheme, onPick: (StudioTheme) -> Unit) {
    val a11yThemes = stringResource(R.string.studio_a11y_themes)
    // Making the grid a traversal group, with its own description, keeps screen readers moving
    // through the cards as one unit before leaving the grid.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                isTraversalGroup = true
                contentDescription = a11yThemes
            },
        verticalArrangement = Arrangement.spacedBy(StudioPickerLook.GRID_GAP.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each chunk returned by rows() becomes one Row, and its cards share that row's width
        // through equal weights.
        StudioPickerLook.rows().forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(StudioPickerLook.GRID_GAP.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the card whose option equals the current theme is marked selected.
                chunk.forEach { option ->
                    StudioThemeCard(
                        theme = option,
                        selected = option == theme,
                        onPick = { onPick(option) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // An explicit empty space keeps a short final row aligned with the full-width rows
                // above it. It is intentionally semantics-free.
                repeat(StudioPickerLook.COLUMNS - chunk.size) {
                    // The count is COLUMNS minus the chunk size. For example, a chunk one card
                    // short gets one spacer, so every card keeps a one-in-COLUMNS share of the
                    // width. A negative count makes repeat do nothing.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A single selectable card. It shows a backdrop preview, a check badge when selected, a label and
 * a summary, and exposes all of it as one accessibility node.
 */
@Composable
private fun StudioThemeCard(
    theme: StudioTheme,
    selected: Boolean,
    onPick: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val label = stringResource(theme.labelRes)
    val summary = stringResource(theme.summaryRes)
    // The formatted accessibility label is joined with the summary, so the spoken text carries
    // both.
    val a11y = stringResource(R.string.studio_a11y_theme, label)
    val shape = RoundedCornerShape(StudioPickerLook.CARD_RADIUS.dp)
    // clip comes before background and clickable, so the fill and the touch feedback stay inside
    // the rounded shape. Unselected cards draw a transparent border instead of none.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) colors.secondaryContainer else colors.surfaceContainerHigh, shape)
            .border(StudioPickerLook.CARD_BORDER.dp, if (selected) colors.primary else Color.Transparent, shape)
            .clickable(role = Role.Button, onClick = onPick)
            .semantics {
                contentDescription = "$a11y, $summary"
                // The selected flag lets accessibility services announce which theme is current;
                // the child texts are cleared, so this node carries everything that is spoken.
                this.selected = selected
            }
            .testTag(studioThemeCardTag(theme))
            .padding(StudioPickerLook.CARD_PADDING.dp),
        verticalArrangement = Arrangement.spacedBy(StudioPickerLook.CARD_GAP.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The preview box and the backdrop inside it both use PREVIEW_HEIGHT, so the backdrop
        // fills the clipped area exactly.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(StudioPickerLook.PREVIEW_HEIGHT.dp)
                .clip(RoundedCornerShape(StudioPickerLook.PREVIEW_RADIUS.dp))
                // The card's own semantics already name the theme; the preview is decorative.
                .clearAndSetSemantics {},
            contentAlignment = Alignment.TopStart,
        ) {
            StudioBackdrop(theme, Modifier.fillMaxWidth().height(StudioPickerLook.PREVIEW_HEIGHT.dp))
            // The check badge is drawn only on the selected card, layered over the preview's
            // top-end corner, and it is hidden from semantics with the rest of the preview.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = StudioPickerLook.CHECK_INSET.dp, end = StudioPickerLook.CHECK_INSET.dp)
                        .size(StudioPickerLook.CHECK_SIZE.dp)
                        .background(colors.primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        StudioIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(StudioPickerLook.CHECK_ICON.dp),
                        tint = colors.onPrimary,
                    )
                }
            }
        }
        // The visible label is cleared from semantics because the card's contentDescription
        // already includes it.
        Text(
            text = label,
            modifier = Modifier.padding(top = StudioPickerLook.LABEL_MARGIN_TOP.dp).clearAndSetSemantics {},
            color = colors.onSurface,
            fontSize = StudioPickerLook.LABEL_FONT_SIZE.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp,
        )
        // The subtitle is cleared for the same reason; its text is already part of the card's
        // description.
        Text(
            text = summary,
            modifier = Modifier.clearAndSetSemantics {},
            color = colors.onSurfaceVariant,
            fontSize = StudioPickerLook.SUMMARY_FONT_SIZE.sp,
            lineHeight = 16.5.sp,
        )
    }
}

/**
 * Moves accessibility focus to the node tagged [triggerTag] when touch exploration is enabled.
 * Used after the sheet's dialog has left composition.
 */
private fun returnAccessibilityFocus(hostView: View, triggerTag: String) {
    // The function returns without doing anything if the accessibility service is not available
    // from the host's context.
    val accessibilityManager =
        hostView.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            ?: return
    // Focus is only moved while touch exploration is enabled; otherwise there is no accessibility
    // focus to return.
    if (!accessibilityManager.isTouchExplorationEnabled) return
    // The search needs the host's Compose semantics owner, so a host view that is not a Compose
    // root ends the attempt.
    val root = hostView as? RootForTest ?: return

    // Look the trigger up by its test tag in the host's semantics tree.
    val trigger = root.semanticsOwner
        .getAllSemanticsNodes(mergingEnabled = false)
        .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.TestTag) == triggerTag }
        ?: return
    // The semantics node id is passed as the virtual view id; a host with no accessibility node
    // provider skips the call.
    hostView.accessibilityNodeProvider?.performAction(
        trigger.id,
        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
        null,
    )
}
