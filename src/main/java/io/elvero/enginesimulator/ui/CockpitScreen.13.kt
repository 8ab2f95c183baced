package io.elvero.enginesimulator.ui

// Out of the build (see README): the inner row of Controls, made of names that exist nowhere
// (Controls, now in CockpitScreenKt.3.kt, calls ControlsRow instead); the Final-pass loop of
// userActionObserver (it now runs observeUserActions); a second audioStatusStyle (the one built is
// in CockpitScreen.3.kt).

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
 * The transparent colour hides the caption but keeps its layout space and its text in semantics,
 * so screen readers still announce it.
 */
private val audioStatusStyle =
    TextStyle(
        fontSize = DT.Sizes.textAudioCaption.sp,
        color = Color.Transparent,
        textDirection = TextDirection.Content,
    )
