/*
 * Lays out the cockpit: an optional strip offering a switch to the default engine, then either the
 * dash and controls side by side or the dash on its own. Sizes come from CockpitLayout and the
 * three CockpitMetrics values. The same model and registry go to both Dash and Controls. The
 * strip's button takes its colour from a composition local declared below.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitLayout
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry

@Composable
internal fun CockpitContent(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    showEnginePreview: Boolean,
    metrics: CockpitMetrics,
    dashMetrics: CockpitMetrics,
    controlsMetrics: CockpitMetrics,
    layout: CockpitLayout,
    label: String?,
) {
    // The preview strip is a fixed 44 dp high and uses the general metrics only for its side
    // padding. Its text takes the width left over through weight(1f) and wraps to at most two
    // lines, so the button keeps its own width.
    if (showEnginePreview) {
        Row(
            Modifier.fillMaxWidth().height(44.dp).background(
                Color.White,
            ).padding(
                horizontal = metrics.gutter.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                stringResource(R.string.engine_preview),
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    fontSize = 12.sp,
                ),
                maxLines = 2,
            )
            // A tap selects the catalog's default engine by id. The button is disabled whenever
            // model.gates.controlsDisabled is true, and the test tag lets UI tests find it.
            TextButton(
                onClick = { model.selectEngine(model.catalog.defaultEngine.id) },
                enabled = !model.gates.controlsDisabled,
                modifier = Modifier.testTag("useDefaultEngine"),
            ) {
                Text(
                    stringResource(R.string.engine_use_default),
                    color = LocalCockpitColors.current.startButtonNeutral,
                )
            }
        }
    }
    // When docked, dash and controls share one row with fixed widths from the layout, separated by
    // columnGap and padded by dockPadding. Otherwise only Dash is shown, so label and
    // controlsMetrics go unused.
    if (layout.docked) {
        Row(
            Modifier.fillMaxWidth().background(BannerSurfaceColor).padding(layout.dockPadding.dp),
            horizontalArrangement = Arrangement.spacedBy(layout.columnGap.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(layout.clusterWidth.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Dash gets its own metrics, separate from the ones Controls gets.
                Dash(model, registry, dashMetrics)
            }
            Box(
                Modifier.width(layout.inputWidth.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only Controls receives the label, which may be null.
                Controls(model, registry, controlsMetrics, label)
            }
        }
    } else {
        Dash(model, registry, dashMetrics)
    }
}

/** Cockpit colours that the Material theme does not give. */
internal class CockpitColors(val startButtonNeutral: Color)

/** Nothing provides another value, so the engine-preview button reads this default ink. */
internal val LocalCockpitColors = staticCompositionLocalOf { CockpitColors(startButtonNeutral = Palette.ink) }
