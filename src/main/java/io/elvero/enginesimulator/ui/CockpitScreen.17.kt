package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.traversalGroup
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.input.TouchRegionRegistry

fun manualGateDescription(
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = label
    semantics.traversalGroup = true
}

fun manualGateTranslation(
    live: Boolean,
    liveOffsetPx: Long,
    releaseOffset: Animatable<Offset, *>,
    scratch: FloatArray,
    radiusPx: Double,
    scope: GraphicsLayerScope,
) {
    // The packed offset holds x in the high 32 bits and y in the low 32 bits.
    val packed = if (live) liveOffsetPx else releaseOffset.value.packedValue
    // Fills the first two slots of scratch with the unpacked x and y, so scratch must hold at
    // least two floats.
    scratch[0] = Float.fromBits((packed shr 32).toInt())
    scratch[1] = Float.fromBits((packed and 0xFFFF_FFFFL).toInt())
    // The x value minus the radius is read as dp and converted to pixels, which places the knob's
    // centre on the offset. For example, x = 40 and radius = 24 give 16 dp, which is 32 px at
    // density 2. The same applies to y.
    scope.translationX = scope.run { (Float.fromBits((packed shr 32).toInt()) - radiusPx.toFloat()).dp.toPx() }
    scope.translationY = scope.run { (Float.fromBits((packed and 0xFFFF_FFFFL).toInt()) - radiusPx.toFloat()).dp.toPx() }
}

fun manualGateSemantics(
    label: String,
    status: String,
    disabled: Boolean,
    upLabel: String,
    downLabel: String,
    rightLabel: String,
    leftLabel: String,
    model: AndroidAppModel,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Button
    semantics.contentDescription = "$label. $status"
    if (disabled) {
        semantics.disabled()
    }
    // List order (up, down, right, left) is the order offered to the user. It is independent of
    // the region numbers 2, 3, 0, 1 passed to gateKey.
    semantics.customActions = listOf(
        manualGateAction(disabled, model, upLabel, 2),
        manualGateAction(disabled, model, downLabel, 3),
        manualGateAction(disabled, model, rightLabel, 0),
        manualGateAction(disabled, model, leftLabel, 1),
    )
}

private fun manualGateAction(
    disabled: Boolean,
    model: AndroidAppModel,
    label: String,
    region: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(label) {
        if (!disabled) {
            model.onUserAction()
            model.input.gateKey(region)
        }
        // Reports the action as unhandled while disabled. The actions stay listed but do nothing.
        !disabled
    }

fun manualGateProgress(progress: State<Float>): Float = progress.value

@Composable
private fun PedalBank(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    modifier: Modifier,
) {
    // With the clutch shown, every pedal's region number shifts by one: throttle is 302, otherwise
    // 301.
    val visibleTracks = if (snapshot.clutchPedalVisible) {
        listOf(Pedal.CLUTCH, Pedal.BRAKE, Pedal.THROTTLE)
    } else {
        listOf(Pedal.BRAKE, Pedal.THROTTLE)
    }
    // Excludes the row from system gestures so edge swipes reach the pedals.
    Row(
        modifier = modifier.systemGestureExclusion(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Pedal touch regions are numbered from 300 in display order.
        visibleTracks.forEachIndexed { index, pedal ->
            PedalTrack(
                model,
                pedal,
                registry,
                300 + index,
                metrics.pedalH,
                Modifier.weight(1f),
            )
        }
    }
}
