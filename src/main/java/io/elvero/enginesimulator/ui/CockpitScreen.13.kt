package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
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
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTTypography
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget

@Composable
private fun Controls(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    audioStatusMsg: String?,
) {
    // All five controls read the same snapshot, so they stay consistent within one composition.
    // The onSpeed lambda uses the presentation captured at that composition.
    val snapshot = model.cockpit.display
    val theme = LocalCockpitTheme.current
    val presentation = model.presentationOf(snapshot)
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .height(metrics.controlsHeight.dp)
            .drawWithCache {
                // The brush is built in the cache block, so it is rebuilt only when the cache is
                // invalidated, for example on a size change, not on every draw. The border width
                // is converted to pixels with the density of this draw scope.
                val background = controlsPanel(theme, size, DT.Sizes.benchControlsBorderTopWidth.dp.toPx())
                    .brush()
                onDrawBehind { drawRect(background) }
            }
            .testTag("controls"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This strip has the same thickness that was passed to controlsPanel, so the drawn line
        // matches the panel's border allowance.
        Box(
            modifier =
            Modifier
                .fillMaxWidth()
                .height(DT.Sizes.benchControlsBorderTopWidth.dp)
                .background(theme.controlsLine),
        )
        PhysicalLayout {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = metrics.gutter.dp)
                    .padding(bottom = DT.Sizes.benchAudioStatusMarginTop.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DesignWeightSlot(ComponentSpecs.benchIgnitionSlot, modifier = Modifier.fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        VerticalIgnitionSwitch(
                            ignitionOn = snapshot.ignitionOn,
                            engineRunning = snapshot.engineRunning,
                            onClick = { model.ignition(it) },
                            onRegister = { registry.register(TouchTarget.Ignition, it) },
                        )
                    }
                }
                DesignWeightSlot(ComponentSpecs.benchSpeedSlot, modifier = Modifier.fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The vehicle parameters are copied from the presentation before
                        // resetToSpeed, so the reset uses the current final drive ratio, wheel
                        // diameter and road load, not earlier ones. The engine restarts only after
                        // the vehicle is at the new speed.
                        SpeedPanel(
                            speedMph = snapshot.vehicleSpeedMph,
                            engineRunning = snapshot.engineRunning,
                            onSpeed = { speed ->
                                model.cockpit.vehicle.setFinalDriveRatio(presentation.vehicle.finalDriveRatio)
                                model.cockpit.vehicle.setWheelDiameterInches(presentation.vehicle.wheelDiameterInches)
                                model.cockpit.vehicle.setWheelRoadLoadForce(
                                    presentation.vehicle.wheelRoadLoadForce.toDouble(),
                                )
                                model.cockpit.vehicle.resetToSpeed(speed)
                                model.track("speedometer")
                                model.cockpit.engine.restart()
                            },
                        )
                    }
                }
                DesignWeightSlot(ComponentSpecs.benchGearSlot, modifier = Modifier.fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        GearSelectorVertical(
                            displayLetter = snapshot.gearDisplayLetter,
                            manualClutchInput = snapshot.manualClutchInput,
                            onGear = { model.setGear(it) },
                            onRegister = { registry.register(TouchTarget.GearShift(it), it) },
                        )
                    }
                }
                DesignWeightSlot(ComponentSpecs.benchClutchSlot, modifier = Modifier.fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        ClutchPedal(
                            clutchInput = snapshot.clutchInput,
                            actuationAbove = DT.Clutch.pedalActuationAboveFloor,
                            onPress = { model.pressClutch(it) },
                            onRelease = { model.releaseClutch() },
                            onRegister = { registry.register(TouchTarget.Clutch, it) },
                        )
                    }
                }
                DesignWeightSlot(ComponentSpecs.benchThrottleSlot, modifier = Modifier.fillMaxHeight()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        ThrottlePedal(
                            throttle = snapshot.throttle,
                            actuationAbove = DT.Throttle.pedalActuationAboveFloor,
                            onCommand = { model.setThrottlePedal(it) },
                            onRegister = { registry.register(TouchTarget.ThrottlePedal, it) },
                        )
                    }
                }
            }
        }
        // The caption exists only while a message is present, and the column shrinks to the
        // controls when it is absent.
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
                        // A polite live region announces text changes without interrupting speech
                        // that is already in progress.
                        liveRegion = LiveRegionMode.Polite
                    }
                    .testTag("audioStatus"),
                style = audioStatusStyle,
            )
        }
    }
}

// Observes raw pointer input to notice user activity.
private fun Modifier.userActionObserver(model: AndroidAppModel): Modifier =
    pointerInput(model) {
        // The loop never exits on its own. It ends when pointerInput cancels its coroutine, which
        // happens when the model key changes or the modifier leaves composition.
        awaitPointerEventScope {
            while (true) {
                // The Final pass runs after child controls have handled the event, and nothing
                // here consumes it, so the pedals and switches still receive every press.
                val event = awaitPointerEvent(PointerEventPass.Final)
                // Only presses count as activity. Moves and releases are ignored.
                if (event.type == PointerEventType.Press) registerInputCadence(model)
            }
        }
    }

/**
 * FontWeight accepts only 1..1000 and throws outside that range. A null lineHeight falls back to
 * the font's default spacing.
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

/**
 * The transparent colour hides the caption but keeps its layout space and its text in semantics,
 * so screen readers still announce it.
 */
private val audioStatusStyle =
    TextStyle(
        fontSize = DT.Sizes.textAudioCaption.sp,
        color = Color.Transparent,
        textDirection = TextDirection.Content,
    )
