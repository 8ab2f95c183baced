/*
 * Draws two groups of stage controls: the view-preset chips and the leading slow-motion and
 * section toggles. Each control reads whether its TouchTarget is in model.input.pressed to choose
 * colours and press feedback, and registers itself with the TouchRegionRegistry under a fixed
 * order number: slow motion 12, section 13, chips 14 onward. Each control also replaces its own
 * semantics with a single button or switch node. Accessibility clicks go to
 * model.input.accessibilityActivate with the same target that touch uses. The toggles share their
 * rounded, shadowed look through studioToolSurface.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.StageViewMenu
import io.elvero.enginesimulator.core.NativeAbi
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion

/**
 * Base touch order of the view chips; the chip at index i of StageViewMenu.ORDER gets 14 + i, so
 * the first chip is 14 and the second is 15.
 */
private const val CHIP_ORDER = 14

/**
 * Public horizontal padding, in dp, applied inside each leading tool's surface, between its edge
 * and its icon and text.
 */
const val LEADING_TOOL_PADDING_X = 8.0

// Touch order of the slow-motion toggle; the view chips follow after the section toggle.
private const val SLOW_ORDER = 12

/**
 * Touch order of the section toggle, which sits between the slow-motion toggle (12) and the first
 * view chip (14).
 */
private const val SECTION_ORDER = 13

/**
 * Test tag put on the row that holds both leading toggles.
 */
const val STAGE_LEADING_TOOLS_TAG = "stageLeadingTools"

/**
 * One shadow value built once at file level and passed to cssShadows by every studioToolSurface.
 */
private val STUDIO_TOOL_SHADOW = DTShadow(0.0, StudioToolLook.SHADOW_Y, StudioToolLook.SHADOW_BLUR, 0.0, StudioToolLook.shadow)

/**
 * Maps a view preset to its label string resource. Any other value throws IllegalStateException
 * through error(), so every entry of StageViewMenu.ORDER must be one of these four presets.
 */
fun viewChipLabel(preset: Int): Int = when (preset) {
    NativeAbi.VIEW_PRESET_THREE_QUARTER -> R.string.stage_view_three_quarter
    NativeAbi.VIEW_PRESET_FRONT -> R.string.stage_front
    NativeAbi.VIEW_PRESET_SIDE -> R.string.stage_view_side
    NativeAbi.VIEW_PRESET_TOP -> R.string.stage_view_top
    else -> error("unknown view preset $preset")
}

// View-preset chips, stacked in a column or laid out in a row.
@Composable
internal fun StageViewChips(
    app: AndroidAppModel,
    registry: TouchRegionRegistry,
    menu: StageViewMenu,
    column: Boolean,
    narrow: Boolean,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    // The narrow minimum applies only to the row layout; stacked chips always use MIN_WIDTH
    // because they stretch to a common width anyway.
    val minWidth = if (narrow && !column) DTViewChip.NARROW_MIN_WIDTH else DTViewChip.MIN_WIDTH
    // The traversal group keeps the chips together in accessibility reading order.
    val stack = modifier
        .semantics { isTraversalGroup = true }
        .testTag("viewMenu")
    if (column) {
        // IntrinsicSize.Max sizes the column to its widest chip, and each chip's fillMaxWidth then
        // stretches it to that width, so stacked chips come out equal in width.
        Column(
            modifier = stack.width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.spacedBy(DTViewChip.GAP.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A chip is selected when menu.current equals its preset, so at most one chip is
            // highlighted unless ORDER repeats a preset.
            StageViewMenu.ORDER.forEachIndexed { i, preset ->
                ViewChip(app, registry, preset, menu.current == preset, minWidth, CHIP_ORDER + i, textStyle, Modifier.fillMaxWidth())
            }
        }
    } else {
        // In the row each chip keeps its own width, bounded below by minWidth.
        Row(modifier = stack, horizontalArrangement = Arrangement.spacedBy(DTViewChip.GAP.dp), verticalAlignment = Alignment.Top) {
            StageViewMenu.ORDER.forEachIndexed { i, preset ->
                ViewChip(app, registry, preset, menu.current == preset, minWidth, CHIP_ORDER + i, textStyle, Modifier)
            }
        }
    }
}

@Composable
private fun ViewChip(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    preset: Int,
    selected: Boolean,
    minWidth: Double,
    order: Int,
    text: TextStyle,
    layout: Modifier,
) {
    val target = TouchTarget.ViewChip(preset)
    // Pressed state is read during composition, so the chip's fill and press feedback follow the
    // input model's pressed set.
    val active = model.input.pressed.contains(target)
    // Selected chip, pressed chip, idle chip.
    val fill = if (selected) DTViewChip.selectedBackground
    else if (active) DT.Colors.studioResetActiveBackground
    else DTViewChip.background
    // Only the first configured locale decides whether the label may shrink.
    val language = LocalConfiguration.current.locales[0].language
    val label = stringResource(viewChipLabel(preset))
    // Fixed height and a minimum width; a longer label can still make the chip wider than
    // minWidth.
    val base = layout.height(DTViewChip.HEIGHT.dp).widthIn(min = minWidth.dp)
    // clip comes before background so the fill takes the pill shape; RoundedCornerShape(50) is a
    // 50 percent radius, which fully rounds both ends.
    val pressed = base
        .pressFeedback(active)
        .clip(RoundedCornerShape(50))
        .background(fill.toComposeColor())
        .cockpitTouchRegion(registry, target, order)
    Box(
        modifier = pressed
            .clearAndSetSemantics {
                // Announced as a button; selected marks the current view.
                role = Role.Button
                contentDescription = label
                this.selected = selected
                // The accessibility click reports success and goes through the same input path as
                // a touch on this target.
                onClick(label = label) { model.input.accessibilityActivate(target); true }
            }
            .testTag("viewChip$preset")
            .padding(horizontal = DTViewChip.PADDING_X.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line; with StepBased the size is chosen from 9sp up to the
        // style's size in 0.25sp steps, so a 12sp style tries 9, 9.25, and so on up to 12.
        BasicText(
            text = label,
            style = text.copy(
                color = if (selected) DTViewChip.selectedInk.toComposeColor()
                else text.color,
            ),
            softWrap = false,
            maxLines = 1,
            // Korean labels keep their size; other languages shrink down to 9sp to fit.
            autoSize = if (language != "ko")
                TextAutoSize.StepBased(9.sp, text.fontSize, 0.25.sp) else null,
        )
    }
}

// ---- Leading cockpit tools ---------------------------------------------------------------
// Slow-motion and section toggles shown at the leading edge of the stage.
@Composable
internal fun StageLeadingTools(
    app: AndroidAppModel,
    registry: TouchRegionRegistry,
    slowOn: Boolean,
    section: StageSectionTool,
    sectionOn: Boolean,
    disabled: Boolean,
    hidden: Boolean,
    look: StudioToolLook,
    modifier: Modifier = Modifier,
) {
    // Hidden tools keep their layout space but are invisible and removed from accessibility.
    val hiddenVisual = if (hidden) Modifier.alpha(0f).clearAndSetSemantics { } else Modifier
    // The alpha and semantics clearing are applied to the whole row, so both toggles are hidden
    // together.
    Row(
        modifier = modifier.then(hiddenVisual).testTag(STAGE_LEADING_TOOLS_TAG),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Slow-motion toggle with fixed icon, strings and tag; its on state comes from slowOn.
        StageLeadingToggle(
            app, registry, TouchTarget.SlowView, SLOW_ORDER,
            R.drawable.ic_ms_slow_motion_video, R.string.stage_slow, R.string.stage_a11y_slow,
            "stageSlow", on = slowOn, disabled = disabled, hidden = hidden, look,
        )
        // The section toggle takes its visible text, spoken label and test tag from the
        // StageSectionTool it is given.
        StageLeadingToggle(
            app, registry, TouchTarget.SeeThrough, SECTION_ORDER,
            R.drawable.ic_ms_eye_tracking, section.text, section.label, section.testTag,
            on = sectionOn, disabled = disabled, hidden = hidden, look,
        )
    }
}

/**
 * A 44dp-high toggle whose corner radius of 22dp is half its height, which gives fully rounded
 * ends.
 */
@Composable
private fun StageLeadingToggle(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    target: TouchTarget,
    order: Int,
    icon: Int,
    text: Int,
    label: Int,
    tag: String,
    on: Boolean,
    disabled: Boolean,
    hidden: Boolean,
    themeTool: StudioToolLook,
) {
    // A disabled tool shows no press feedback and does not activate.
    val pressed = model.input.pressed.contains(target) && !disabled
    // The same string serves as the content description and the click action label.
    val name = stringResource(label)

    // The ink when on ignores the theme: StudioToolLook.pressedInk is used for both the icon and
    // the text.
    val inkColor = (if (on) StudioToolLook.pressedInk else themeTool.ink).toComposeColor()
    // When disabled, pressed is already false, so the surface keeps its non-pressed fill and the
    // whole tool is dimmed to DISABLED_OPACITY.
    val surface = Modifier
        .height(44.dp)
        .alpha(if (disabled) StudioToolLook.DISABLED_OPACITY.toFloat() else 1f)
        .pressFeedback(pressed)
        .studioToolSurface(themeTool, pressed, on = on, radius = 22.dp)
    // Hidden tools register no touch region, so a tool that is invisible through alpha 0 cannot be
    // touched.
    Row(
        modifier = surface
            // The toggled state is exposed as a switch.
            .padding(horizontal = LEADING_TOOL_PADDING_X.dp)
            .then(if (hidden) Modifier else Modifier.cockpitTouchRegion(registry, target, order, disabled = disabled))
            .clearAndSetSemantics {
                role = Role.Switch
                contentDescription = name
                toggleableState = ToggleableState(on)
                // Marks the node as disabled for accessibility services while keeping its role and
                // state.
                if (disabled) this.disabled()
                // The click is accepted but does nothing while disabled.
                onClick(label = name) { if (!disabled) model.input.accessibilityActivate(target); true }
            }
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the same ink as the text, so both switch colour together when toggled.
        SymbolIcon(icon, 18.dp, inkColor)
        BasicText(
            text = stringResource(text),
            style = TextStyle(color = inkColor, fontSize = 12.sp, fontWeight = FontWeight(600)),
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Rounded, shadowed, bordered surface of a studio tool; fill and border follow the
// pressed and on states.
internal fun Modifier.studioToolSurface(
    look: StudioToolLook,
    pressed: Boolean,
    on: Boolean = false,
    radius: Dp,
): Modifier {
    // The one shape is shared by clip, background and border so their outlines match.
    val shape = RoundedCornerShape(radius)
    // The on state outranks pressed: on plus pressed gives pressedActive, on alone gives
    // look.selected, pressed alone gives look.active, and neither gives look.surface.
    val fill = if (on && pressed) StudioToolLook.pressedActive
    else if (on) look.selected
    else if (pressed) look.active
    else look.surface
    // The border depends only on the on state, not on pressing.
    val rim = if (on) StudioToolLook.pressedBorder else look.border
    // The shadow is added before clip so it is drawn outside the clipped outline and not cut off.
    return this
        .cssShadows(listOf(STUDIO_TOOL_SHADOW), false, radius)
        .clip(shape)
        .background(fill.toComposeColor(), shape)
        .border(StudioToolLook.BORDER.dp, rim.toComposeColor(), shape)
}
