/*
 * Builds the cockpit's bottom controls panel in Compose. Controls reads one display snapshot from
 * the model and derives a presentation from it. It then draws a themed panel holding a top border
 * strip, the gear gate and pedal row, and an optional audio status message that is announced to
 * accessibility services. ControlsRow sizes and spaces the two control columns from
 * CockpitMetrics. A pointer-input modifier passes raw pointer events to the model's user-action
 * observer, and cssTextStyle turns a design typography token into a Compose TextStyle.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTTypography
import io.elvero.enginesimulator.input.TouchRegionRegistry

@Composable
internal fun ControlsRow(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    presentation: CockpitPresentation,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    // The gutter pads both sides and colGap separates the columns; top alignment keeps columns of
    // different heights level at their tops.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = metrics.gutter.dp, end = metrics.gutter.dp, top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(metrics.colGap.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the gear gate receives the presentation; both columns get fixed widths from the
        // metrics.
        GearGate(model, snapshot, presentation, registry, metrics, Modifier.width(metrics.columnA.dp))
        PedalBank(model, snapshot, registry, metrics, Modifier.width(metrics.columnB.dp))
    }
}

// Announces content changes politely to accessibility services.
private fun Modifier.ControlsLiveRegion(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }

@Composable
internal fun Controls(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    audioStatusMsg: String?,
) {
    // The gear gate and the pedals read the same snapshot, so they stay consistent within one
    // composition.
    val snapshot = model.cockpit.display
    val theme = LocalCockpitTheme.current
    // Derived from the same snapshot, so the presentation cannot disagree with what the controls
    // display.
    val presentation = presentationOf(model, snapshot)
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .height(metrics.controlsHeight.dp)
            .drawWithCache {
                // drawWithCache rebuilds this brush only when the size or state read here changes,
                // and the border width is converted from dp to pixels within the draw density.
                val background = theme.controlsPanel(size, DT.Sizes.benchControlsBorderTopWidth.dp.toPx())
                    .brush()
                onDrawBehind { drawRect(background) }
            }
            .testTag("controls"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The border strip uses the same benchControlsBorderTopWidth value that is passed to
        // controlsPanel.
        Box(
            modifier =
            Modifier
                .fillMaxWidth()
                .height(DT.Sizes.benchControlsBorderTopWidth.dp)
                .background(theme.controlsLine),
        )
        PhysicalLayout {
            ControlsRow(model, snapshot, presentation, registry, metrics)
        }
        // When the message is null no text node is composed, so the panel reserves no space for
        // it.
        if (audioStatusMsg != null) {
            BasicText(
                text = audioStatusMsg,
                modifier = Modifier.fillMaxWidth()
                    .padding(
                        start = metrics.gutter.dp,
                        end = metrics.gutter.dp,
                        top = DT.Sizes.benchAudioStatusMarginTop.dp,
                    )
                    .semantics {
                        // A polite live region makes screen readers announce status changes
                        // without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    }
                    .testTag("audioStatus"),
                style = audioStatusStyle,
            )
        }
    }
}

// Observes raw pointer input to notice user activity.
internal fun Modifier.userActionObserver(model: AndroidAppModel): Modifier =
    pointerInput(model) {
        // Because pointerInput is keyed on model, this block restarts whenever a different model
        // is supplied.
        awaitPointerEventScope {
            observeUserActions(model)
        }
    }

/**
 * A null lineHeight becomes Unspecified, so the default line height applies; for example, a type
 * size of 14 becomes 14.sp, and Content direction follows the text itself.
 */
fun cssTextStyle(type: DTTypography, color: Color): TextStyle =
    TextStyle(
        color = color,
        fontSize = type.size.sp,
        fontWeight = FontWeight(type.weight),
        lineHeight = type.lineHeight?.sp ?: TextUnit.Unspecified,
        letterSpacing = type.tracking.sp,
        textDirection = TextDirection.Content,
    )
