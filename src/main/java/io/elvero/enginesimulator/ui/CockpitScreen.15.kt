/*
 * Draws one gear cell of the cockpit: a gear position or a paddle, which the touch registry, the
 * input model and accessibility services can all activate. GearCell reads the gate and input state
 * from the model, animates the selection between 0 and 1, and passes that progress to both the
 * surface and the text color. The cell's target, order and disabled flag go to the touch registry.
 * The cell's semantics are replaced with a single label and an activation action.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.GearCellPresentation
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.cockpitTouchRegion

// Gears 4 until 12 get a numbered name (gear - 3); every other gear has its own resource.
@Composable
internal fun gearName(gear: Int): String = when (gear) {
    in 4 until 12 ->
        stringResourceLatinDigits(R.string.gear_name_numbered, arrayOf(gear - 3))
    else -> stringResource(CockpitPresentation.gearNameRes(gear))
}

/**
 * The registry and order are passed straight to the touch region, which registers this cell's
 * target there.
 */
@Composable
internal fun GearCell(
    model: AndroidAppModel,
    presentation: GearCellPresentation,
    registry: TouchRegionRegistry,
    order: Int,
    modifier: Modifier,
) {
    val gated = model.gates.controlsDisabled
    // A press only shows feedback while controls are not gated, so a press held when the gate
    // closes stops showing.
    val pressed = presentation.target in model.input.pressed && !gated
    val name = stringResource(presentation.labelRes)
    val reducedMotion = LocalReducedMotion.current
    // The animated selection is read lazily by the cell surface and the text color.
    val selectionTarget = if (presentation.selected) 1f else 0f
    // The value moves between 0f and 1f, and snap jumps there at once when reduced motion is on.
    val selection = animateFloatAsState(
        targetValue = selectionTarget,
        animationSpec = if (reducedMotion) {
            snap()
        } else {
            tween(
                durationMillis = GateCellLook.durationMs,
                easing = GateCellLook.easing.toComposeEasing(),
            )
        },
        label = "gateCellSelection",
    )
    Box(
        modifier = modifier
            .pressFeedback(pressed, overflow = GateCellLook.shadowReach.dp)
            .then(
                CockpitSurfaces.gearCell(
                    selected = presentation.selected,
                    disabled = gated,
                    progress = { selection.value },
                ),
            )
            .cockpitTouchRegion(
                registry = registry,
                target = presentation.target,
                order = order,
                disabled = gated,
            )
            .testTag("gearCell${presentation.symbol}")
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the inner text's semantics, so the spoken label comes
                // from labelRes rather than the symbol.
                contentDescription = name
                // Paddles are plain buttons with no selection state.
                if (presentation.paddle) {
                    role = Role.Button
                } else {
                    // Gear positions are exposed as radio buttons with their selection state.
                    role = Role.RadioButton
                    selected = presentation.selected
                }
                // When gated, the cell is marked disabled but keeps its click action, and the
                // action then does nothing.
                if (gated) disabled()
                onClick {
                    if (!gated) model.input.accessibilityActivate(presentation.target)
                    // The action reports itself as handled even when gated.
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The color lambda reads the animated progress, so the symbol fades along with the
        // surface.
        BasicText(
            text = presentation.symbol,
            style = TextStyle(fontSize = 14.sp),
            color = { GateCellLook.textColor(selection.value).toComposeColor() },
        )
    }
}
