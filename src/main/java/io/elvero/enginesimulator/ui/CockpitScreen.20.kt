/*
 * Draws the cockpit's settings strip: a full-width, fixed-height row holding an icon, a title and
 * a right-aligned summary of the current settings, with a spacer below it. The model's gates
 * supply the disabled and inactive flags, and the same flags drive the press highlight, the touch
 * region and the accessibility semantics, so the row's look and its input handling agree. The
 * summary is built from three string resources chosen by settingsNameRes. Its layout switches on
 * metrics.regular between a two-line wrapping form and a one-line ellipsized form.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion

@Composable
internal fun Settings(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    val settingsDisabled = model.gates.settingsDisabled
    val settingsInactive = model.gates.settingsInactive
    // A disabled button never shows the pressed look, even while its target is still in the
    // input's pressed set.
    val settingsPressed = model.input.pressed.contains(TouchTarget.Settings) && !settingsDisabled
    val a11yLabel = stringResource(R.string.settings_a11y)
    val a11yActionLabel = stringResource(R.string.settings_a11y_action)

    // Keyed on model, so a new model instance gets a fresh derived state. Within one model, the
    // triple is recomputed only when state read by settingsNameRes changes, and other
    // recompositions reuse the last result.
    val nameRes by remember(model) {
        derivedStateOf { settingsNameRes(model) }
    }
    // Each of the three resource ids in the triple is resolved to a string, and the results fill
    // the settings_value format in order. The finished string feeds both the visible summary and
    // the semantics modifier.
    val valueSummary = stringResource(
        R.string.settings_value,
        stringResource(nameRes.first),
        stringResource(nameRes.second),
        stringResource(nameRes.third),
    )

    // Themed strip with horizontal gutter padding.
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.settingsRowHeight.dp)
            .background(LocalCockpitTheme.current.settingsRow)
            .padding(start = metrics.gutter.dp, end = metrics.gutter.dp)
            .testTag("settingsRow"),
    ) {
        // The shape depends only on the disabled flag, and it is appended after every other
        // modifier on the button row.
        val rowShape = CockpitSurfaces.settingsButton(settingsDisabled)
        // The touch region gets the same disabled and inactive flags as the semantics, so hit
        // testing follows the gates. The order value of 500 goes to the registry unchanged.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.settingsButtonHeight.dp)
                .pressFeedback(pressed = settingsPressed)
                .cockpitTouchRegion(
                    registry = registry,
                    target = TouchTarget.Settings,
                    order = 500,
                    disabled = settingsDisabled,
                    inactive = settingsInactive,
                )
                .testTag("settingsButton")
                .settingsSemantics(a11yLabel, valueSummary, settingsDisabled, a11yActionLabel, settingsInactive, model)
                .then(rowShape),
        ) {
            // Settings icon, then the title label.
            val settingsIcon = DT.Icons.iconBenchSettingsLabelSlidersHorizontal
            SymbolIcon(
                id = R.drawable.ic_ms_tune,
                size = settingsIcon.size.dp,
                tint = Palette.cockpitMuted,
            )
            Spacer(Modifier.width(8.dp))
            // The title drops from 14 sp to 12 sp outside regular layouts.
            Text(
                text = stringResource(R.string.settings_title),
                fontSize = if (metrics.regular) 14.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.cockpitMuted,
            )
            Spacer(Modifier.width(12.dp))
            // Current settings summary: two lines on regular layouts, otherwise one line with ellipsis.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                modifier = Modifier.weight(1f),
            ) {
                // weight(1f, fill = false) lets the summary shrink into the width left over
                // without stretching to fill it. This keeps the chevron pinned at the end, and the
                // ellipsis appears once the text no longer fits.
                BasicText(
                    text = valueSummary,
                    style = if (metrics.regular) {
                        // Content text direction takes left-to-right or right-to-left from the
                        // summary's own characters rather than from the layout direction.
                        TextStyle(
                            color = Palette.cockpitMuted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            textDirection = TextDirection.Content,
                        )
                    } else {
                        // Compact layouts use the design-token style with a single line and soft
                        // wrap turned off, so a long summary ends in an ellipsis instead of
                        // wrapping.
                        StatusWellLayout.textStyle(DTDash.Settings.value, Palette.cockpitMuted)
                    },
                    overflow = TextOverflow.Ellipsis,
                    softWrap = metrics.regular,
                    maxLines = if (metrics.regular) 2 else 1,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .then(
                            if (metrics.regular) {
                                Modifier
                            } else {
                                // checkNotNull throws IllegalStateException when the token's
                                // lineHeight is null, so the compact path needs that token to
                                // define a line height.
                                Modifier.cssLineBox(checkNotNull(DTDash.Settings.value.lineHeight))
                            },
                        )
                        .testTag("settingsValue"),
                )
                Spacer(Modifier.width(8.dp))
                val hintChevron = DT.Icons.iconBenchSettingsHintChevronRight
                SymbolIcon(
                    id = R.drawable.ic_ms_chevron_right,
                    size = hintChevron.size.dp,
                    tint = Palette.cockpitMuted,
                )
            }
        }
        // The inset is laid out inside the strip's fixed height, so it takes space below the
        // button rather than adding to the strip.
        Spacer(Modifier.height(metrics.settingsBottomInset.dp))
    }
}
