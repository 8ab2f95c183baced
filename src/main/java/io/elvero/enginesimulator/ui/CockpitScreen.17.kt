/*
 * Draws the cockpit's pedal row and its manual shift gate in Compose, and provides helpers that
 * write the gate's accessibility semantics and the knob's layer translation. ManualGate reads the
 * gate layout, knob position, lever size and disabled state from the app model, registers a grab
 * rectangle around the knob as touch region 400, then draws the rails, the caps between them, the
 * gear slots and the knob. The knob position goes through an Animatable that snaps while dragging
 * or under reduced motion and otherwise animates from the last drawn point, which the graphics
 * layer writes into a remembered float array. The accessibility actions send region codes to
 * model.input.gateKey, calling onUserAction first, and do nothing while the controls are disabled.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion
import io.elvero.enginesimulator.persistence.ClutchModeStore

fun manualGateDescription(
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    // Marking the node as a traversal group makes screen readers move through its children
    // together before going on to other content.
    semantics.contentDescription = label
    semantics.isTraversalGroup = true
}

/**
 * Turns an Offset's packed long into a layer translation that centers a knob of the given radius
 * on that point.
 */
fun manualGateTranslation(
    live: Boolean,
    liveOffsetDp: Long,
    releaseOffset: Animatable<Offset, *>,
    scratch: FloatArray,
    radiusDp: Double,
    scope: GraphicsLayerScope,
) {
    // The packed offset holds x in the high 32 bits and y in the low 32 bits.
    val packed = if (live) liveOffsetDp else releaseOffset.value.packedValue
    // Writes the unpacked position into scratch[0] and scratch[1], so the values outlive this
    // call.
    scratch[0] = Float.fromBits((packed shr 32).toInt())
    scratch[1] = Float.fromBits((packed and 0xFFFF_FFFFL).toInt())
    // Subtracting the radius makes the point the knob's center. For example, x = 50 with radius 20
    // gives 30.dp, which is converted to pixels with the layer's density.
    scope.translationX = scope.run { (Float.fromBits((packed shr 32).toInt()) - radiusDp.toFloat()).dp.toPx() }
    scope.translationY = scope.run { (Float.fromBits((packed and 0xFFFF_FFFFL).toInt()) - radiusDp.toFloat()).dp.toPx() }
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
    // Label and status are joined into one spoken string, such as "Gear knob. Neutral".
    semantics.contentDescription = "$label. $status"
    if (disabled) {
        semantics.disabled()
    }
    // Region codes map right to 0, left to 1, up to 2 and down to 3. ManualGate uses the same
    // codes, though it lists the actions in a different order.
    semantics.customActions = listOf(
        manualGateAction(disabled, model, upLabel, 2),
        manualGateAction(disabled, model, downLabel, 3),
        manualGateAction(disabled, model, rightLabel, 0),
        manualGateAction(disabled, model, leftLabel, 1),
    )
}

/**
 * The lambda's Boolean tells the accessibility service whether the action was handled. When
 * disabled, no input is sent and it reports false.
 */
private fun manualGateAction(
    disabled: Boolean,
    model: AndroidAppModel,
    label: String,
    region: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(label) {
        if (!disabled) {
            // onUserAction runs before the gate key is sent, so the model sees the interaction
            // first.
            model.onUserAction()
            model.input.gateKey(region)
        }
        !disabled
    }

/**
 * Reading the State here subscribes the caller's scope to the animated value.
 */
fun manualGateProgress(progress: State<Float>): Float = progress.value

@Composable
internal fun PedalBank(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    modifier: Modifier,
) {
    // The clutch is added first, so it sits leftmost. With it, clutch, brake and throttle get ids
    // 300, 301 and 302. Without it, brake gets 300 and throttle 301.
    val visibleTracks = if (snapshot.clutchPedalVisible) {
        listOf(Pedal.CLUTCH, Pedal.BRAKE, Pedal.THROTTLE)
    } else {
        listOf(Pedal.BRAKE, Pedal.THROTTLE)
    }
    // Excluding the row from system gestures keeps edge swipes from taking over pedal drags.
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

// MARK: The MANUAL GATE

/** The manual shift gate: rails, rail caps, gear slots and the draggable gear knob. */
@Composable
internal fun ManualGate(app: AndroidAppModel, registry: TouchRegionRegistry, m: CockpitMetrics, groupLabel: String) {
    val gate = app.cockpit.gateLayout
    val knob = app.cockpit.gateKnob
    val leverSize = app.leverSize
    val seated = app.cockpit.gateSeated
    val controlsDisabled = app.gates.controlsDisabled
    val gear = app.cockpit.display.gear
    // The knob's spoken label includes the name of the current displayed gear.
    val knobLabel = stringResource(R.string.gate_a11y_knob, gearName(gear))
    // The help text depends on the clutch mode: AUTO gets one string and every other mode gets the
    // direct one.
    val help = stringResource(
        if (app.cockpit.display.clutchMode == ClutchModeStore.AUTO) R.string.gate_help_auto else R.string.gate_help_direct,
    )
    val leftLabel = stringResource(R.string.gate_a11y_left)
    val rightLabel = stringResource(R.string.gate_a11y_right)
    val upLabel = stringResource(R.string.gate_a11y_up)
    val downLabel = stringResource(R.string.gate_a11y_down)
    val reducedMotion = LocalReducedMotion.current

    // The knob's model position, in dp inside the gate box.
    val target = Offset(knob.x.toFloat(), knob.y.toFloat())
    // While dragging (or with reduced motion) the knob follows the target directly.
    val follow = knob.dragging || reducedMotion
    // Only the first target seeds the Animatable. Later targets arrive through the effect below.
    val snapped = remember { Animatable(target, Offset.VectorConverter) }
    // Last drawn knob position, so a release animates from where the knob was last seen.
    val shown = remember { floatArrayOf(target.x, target.y) }
    // A change in target or follow restarts this effect, which cancels any animation still
    // running.
    LaunchedEffect(target, follow) {
        if (follow) {
            snapped.snapTo(target)
        } else {
            snapped.snapTo(Offset(shown[0], shown[1]))
            // Duration and easing come from ManualGateLook, so a release glides over snapMs to the
            // seated target.
            snapped.animateTo(
                target,
                tween(ManualGateLook.snapMs, easing = ManualGateLook.snapEasing.toComposeEasing()),
            )
        }
    }
    // The face scale depends on lever size and drag state. Under reduced motion it jumps to the
    // new value instead of tweening.
    val faceScale = animateFloatAsState(
        ManualGateLook.faceScale(leverSize, knob.dragging),
        if (reducedMotion) snap() else tween(
            ManualGateLook.faceScaleMs,
            easing = ManualGateLook.faceScaleEasing.toComposeEasing(),
        ),
        label = "gateKnobFace",
    )

    // The gate box is columnA wide and pedalH tall. The touch region is only registered once a
    // gate layout exists.
    Box(
        Modifier.width(m.columnA.dp).height(m.pedalH.dp)
            .then(
                if (gate == null) {
                    Modifier
                } else {
                    Modifier.cockpitTouchRegion(
                        registry, TouchTarget.GateKnob, 400,
                        ManualGateLook.grabRect(knob.x, knob.y, leverSize), controlsDisabled, false, null,
                    )
                },
            )
            .semantics { contentDescription = groupLabel }
            .testTag("manualGate"),
    ) {
        if (gate != null) {
            // caps must hold two entries for every rail after the first, or the subList below
            // throws.
            val rails = ManualGateLook.rails(gate)
            val caps = ManualGateLook.caps(gate)
            rails.forEachIndexed { index, rail ->
                Box(
                    Modifier.offset(rail.left.dp, rail.top.dp).size(rail.width.dp, rail.height.dp)
                        .then(CockpitSurfaces.gateRail),
                )
                // every rail after the first joins the previous one through two caps
                if (index > 0) {
                    // Rail index 1 uses caps 0 and 1, and rail index 2 uses caps 2 and 3.
                    for (cap in caps.subList((index - 1) * 2, index * 2)) {
                        // Offsetting by half the cap size centers each cap on its point.
                        val half = ManualGateLook.capSize / 2.0
                        Box(
                            Modifier.offset((cap.x - half).dp, (cap.y - half).dp).size(ManualGateLook.capSize.dp)
                                .then(CockpitSurfaces.gateRailCap),
                        )
                    }
                }
            }
            // Each slot pairs a gear with its center point. Its text color is computed from that
            // gear and the current gear.
            for ((slotGear, point) in ManualGateLook.slots(gate)) {
                val half = ManualGateLook.slotSize / 2.0
                Box(
                    Modifier.offset((point.x - half).dp, (point.y - half).dp).size(ManualGateLook.slotSize.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        CockpitPresentation.gearSymbol(slotGear),
                        Modifier.cssLineBox(checkNotNull(ManualGateLook.slotText.lineHeight)),
                        StatusWellLayout.textStyle(
                            ManualGateLook.slotText,
                            ManualGateLook.slotColor(slotGear, gear).toComposeColor(),
                        ),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            val half = ManualGateLook.knobSize / 2.0
            // The knob moves through graphicsLayer rather than offset, so a new position only
            // re-runs the layer block and needs no new layout.
            Box(
                Modifier.size(ManualGateLook.knobSize.dp)
                    .graphicsLayer {
                        // snapped.value is read inside the layer block, so each animation frame
                        // redraws only this layer.
                        val at = if (follow) target else snapped.value
                        // Records the drawn position in shown, where the effect starts the next
                        // release animation.
                        shown[0] = at.x
                        shown[1] = at.y
                        // For example, a knob at (60, 40) with knobSize 24 has half 12 and is
                        // translated by (48, 28) dp.
                        translationX = (at.x - half).dp.toPx()
                        translationY = (at.y - half).dp.toPx()
                    }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the children's semantics, so the gear glyph
                        // inside is not read as separate text.
                        contentDescription = knobLabel
                        stateDescription = help
                        if (controlsDisabled) disabled()
                        customActions = listOf(
                            manualGateAction(controlsDisabled, app, upLabel, 2),
                            manualGateAction(controlsDisabled, app, downLabel, 3),
                            manualGateAction(controlsDisabled, app, leftLabel, 1),
                            manualGateAction(controlsDisabled, app, rightLabel, 0),
                        )
                    }
                    .testTag("gearKnob"),
                contentAlignment = Alignment.Center,
            ) {
                // requiredSize lets the painted area grow past the knob box by paintMargin on each
                // side. For example, knobSize 40 with margin 4 paints 48 dp.
                Box(
                    Modifier.requiredSize((ManualGateLook.knobSize + 2.0 * ManualGateLook.paintMargin(leverSize)).dp)
                        .then(CockpitSurfaces.gateKnobDim(controlsDisabled)),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(ManualGateLook.faceSize.dp)
                            .then(CockpitSurfaces.gateKnobFace(knob.dragging, knob.preview, seated) { faceScale.value }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph shows knob.actual, which can differ from the displayed gear
                        // used for the spoken label.
                        BasicText(
                            CockpitPresentation.gearSymbol(knob.actual),
                            Modifier.cssLineBox(checkNotNull(ManualGateLook.knobText.lineHeight)),
                            StatusWellLayout.textStyle(
                                ManualGateLook.knobText,
                                ManualGateLook.knobTextColor.toComposeColor(),
                            ),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
