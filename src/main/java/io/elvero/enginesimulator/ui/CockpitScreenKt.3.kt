package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.input.TouchRegionRegistry

/**
 * Places the gear gate and pedal bank side by side, with every gap and column width taken from
 * metrics in dp.
 */
@Composable
private fun ControlsRow(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    presentation: CockpitPresentation,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
) {
    // spacedBy puts colGap only between the two columns, while the gutter padding covers both
    // outer edges. Top alignment lines up both controls' top edges when their heights differ.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = metrics.gutter.dp, end = metrics.gutter.dp, top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(metrics.colGap.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Call order sets position: the gear gate is at the start edge.
        GearGate(model, snapshot, presentation, registry, metrics, Modifier.width(metrics.columnA.dp))
        PedalBank(model, snapshot, registry, metrics, Modifier.width(metrics.columnB.dp))
    }
}

// Announces content changes politely to accessibility services.
private fun Modifier.ControlsLiveRegion(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }
