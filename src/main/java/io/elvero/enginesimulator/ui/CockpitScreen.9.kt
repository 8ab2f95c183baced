/*
 * Builds three cockpit pieces from the shared AndroidAppModel: a one-line title for the full view,
 * a lookup that turns a CockpitSnapshot's engine and transmission indices into a
 * CockpitPresentation, and a 44 dp round tool button. The title and the presentation resolve the
 * engine index against app.catalog with the same fallback. The tool button ties a TouchTarget to
 * the touch region registry for pointer input. It also replaces its own accessibility semantics,
 * so screen-reader click, expand and collapse actions all go through
 * app.input.accessibilityActivate.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion

// Full-view title: engine name and RPM, with a suffix while the slow view is shown.
@Composable
internal fun InspectTitle(app: AndroidAppModel, modifier: Modifier) {
    val display = app.cockpit.display
    // getOrNull returns null for any index outside the engine list instead of throwing, so index 5
    // in a three-engine catalog, or a negative index, yields the default engine's key.
    val engineKey = app.catalog.engines.getOrNull(display.engine)?.key
        ?: app.catalog.defaultEngine.key
    // The title fills R.string.stage_full_title with the localized engine name for the resolved
    // key and the digital RPM text built from displayRpm.
    val title = stringResource(
        R.string.stage_full_title,
        stringResource(CockpitPresentation.engineNameRes(engineKey)),
        CockpitPresentation.digitalRpm(display.displayRpm),
    )
    // The suffix begins with a space, a middle dot and a space, so the shown text reads as the
    // title, a dot, then the slow-view label.
    val slowSuffix = if (app.slowViewShown) {
        " \u00b7 " + stringResource(R.string.stage_full_title_slow)
    } else {
        ""
    }
    // With softWrap false and maxLines 1 the title never breaks onto a second line, even when the
    // text is wider than the space it is given.
    BasicText(
        text = title + slowSuffix,
        modifier = modifier
            .background(
                DT.Colors.stageFullTitleBackground.toComposeColor(),
                RoundedCornerShape(DT.Radii.stageFullTitleRadius.dp),
            )
            .padding(
                horizontal = DT.Sizes.stageFullTitlePaddingLeft.dp,
                vertical = DT.Sizes.stageFullTitlePaddingTop.dp,
            )
            .testTag("fullTitle"),
        style = cssTextStyle(
            DT.Typography.stageFullTitleText,
            DT.Colors.stageFullTitleColor.toComposeColor(),
        ),
        softWrap = false,
        maxLines = 1,
    )
}

// Unknown engine falls back to the catalog default, unknown transmission to "dct7".
internal fun presentationOf(app: AndroidAppModel, view: CockpitSnapshot): CockpitPresentation {
    val engineKey = app.catalog.engines.getOrNull(view.engine)?.key
        ?: app.catalog.defaultEngine.key
    // The transmission index uses the same getOrNull lookup as the engine, but its fallback is a
    // fixed key rather than a catalog entry.
    val transmissionKey = app.catalog.transmissions.getOrNull(view.transmission)?.key
        ?: "dct7"
    return CockpitPresentation.from(view, engineKey, transmissionKey)
}

/**
 * Round tool button. Passing expanded as null adds neither an expand nor a collapse action, while
 * true or false exposes just the matching one.
 */
@Composable
internal fun StageTool(
    label: String,
    target: TouchTarget,
    registry: TouchRegionRegistry,
    order: Int,
    app: AndroidAppModel,
    disabled: Boolean,
    look: StudioToolLook,
    expanded: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // A disabled tool never shows the pressed look.
    val pressed = target in app.input.pressed && !disabled
    // A disabled tool is dimmed with the design opacity rather than hidden, and a 22 dp radius on
    // a 44 dp box makes the surface a full circle.
    val surface = Modifier
        .size(44.dp)
        .alpha(if (disabled) DT.Opacity.studioExpandDisabledOpacity.toFloat() else 1f)
        .pressFeedback(pressed)
        .studioToolSurface(look, pressed, radius = 22.dp)
    // The view toggle plays no tap haptic.
    val haptic = if (target == TouchTarget.ViewToggle) null else HapticAction.TAP
    // Pointer input goes through the registry region at the given order, while
    // clearAndSetSemantics drops the child content's semantics so accessibility sees a single
    // button named by label.
    Box(
        modifier = surface
            .cockpitTouchRegion(registry, target, order, disabled = disabled, haptic = haptic)
            .clearAndSetSemantics {
                role = Role.Button
                contentDescription = label
                if (disabled) {
                    this.disabled()
                }
                // The handler returns true even when the tool is disabled, so the click counts as
                // handled but triggers nothing.
                onClick(label = label) {
                    if (!disabled) {
                        app.input.accessibilityActivate(target)
                    }
                    true
                }
                // True means the tool is currently expanded, so collapse is offered, and false
                // offers expand. Both activate the same target that a click would.
                when (expanded) {
                    true -> collapse {
                        if (!disabled) {
                            app.input.accessibilityActivate(target)
                        }
                        true
                    }
                    false -> expand {
                        if (!disabled) {
                            app.input.accessibilityActivate(target)
                        }
                        true
                    }
                    null -> Unit
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
