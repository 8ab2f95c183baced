package io.elvero.enginesimulator.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.Pedal

/**
 * Routes cockpit touches, held keys and accessibility activations to the
 * model, and turns the model's verdicts into haptic cues.
 */
class CockpitDispatcher(
    private val model: CockpitModel,
    /**
     * The user's clutch calibration: rescales raw clutch touch travel before
     * it reaches the model.
     */
    private val clutchPedalAmount: (Double) -> Double,
    val router: TouchRouter = TouchRouter(),
    private val haptics: HapticSink = HapticSink {},
    var onSettings: () -> Unit = {},
    var onInspect: () -> Unit = {},
    var onViewToggle: () -> Unit = {},
    var onViewChip: (Int) -> Unit = {},
    var onSlowView: () -> Unit = {},
    var onSeeThrough: () -> Unit = {},
    var onDriveMode: () -> Unit = {},
    /** Called when a touch begins or an accessibility activation arrives. */
    var onBenchInput: () -> Unit = {},
    /** Accessibility activation of any control. */
    var onAccessibilityAction: () -> Unit = {},
    var onIgnition: () -> Unit = {},
    /** Called when the ignition press stops a running engine. */
    var onEngineStop: () -> Unit = {},
    /** Ask whether ignition may start; nothing happens when it may not. */
    var beforeIgnition: () -> Boolean = { true },
    var onLeverCue: () -> Unit = {},
) {
    private val keyboardPedals = mutableSetOf<Pedal>()
    private val pointerPedals = mutableMapOf<Pedal, Double>()

    /** Invoked first by [cancelAll]. */
    var onCancel: () -> Unit = {}

    // Snapshot state, so Compose readers recompose on change.
    var pressed: Set<TouchTarget> by mutableStateOf(emptySet())
        private set
    var captured: Set<TouchTarget> by mutableStateOf(emptySet())
        private set

    // These assignments replace whatever handlers the model held before.
    init {
        // The model's lever and gate cues are played as haptics.
        model.onLeverSlot = { haptics.play(HapticAction.LEVER_SLOT); onLeverCue() }
        model.onGateEngaged = { haptics.play(HapticAction.SHIFT) }
        model.onLeverMiss = { haptics.play(HapticAction.LEVER_MISS) }
    }

    /**
     * Key-down puts the pedal at full travel; key-up restores the travel a
     * finger still holds, or releases the pedal.
     */
    fun keyboardPedal(pedal: Pedal, pressed: Boolean) {
        if (pressed) {
            // A repeated key-down for a held pedal leaves the set unchanged and sets full travel
            // again.
            keyboardPedals.add(pedal)
            model.setPedal(pedal, 1.0)
        } else if (keyboardPedals.remove(pedal)) {
            // A key-up for a pedal that was not held is ignored, because remove returns false.
            val touch = pointerPedals[pedal]
            if (touch != null) {
                model.setPedal(pedal, touch)
            } else {
                model.releasePedal(pedal)
            }
        }
    }

    /** Releases every held key, falling back to the travel a finger still holds. */
    fun cancelKeyboardPedals() {
        // The held keys are copied before clearing, so the loop and the launch check still know
        // which keys were down.
        val released = keyboardPedals.toList()
        keyboardPedals.clear()
        for (pedal in released) {
            val touch = pointerPedals[pedal]
            if (touch != null) {
                model.setPedal(pedal, touch)
            } else {
                model.cancelPedal(pedal)
            }
        }
        // A pending launch ends with the released keys.
        if (released.isNotEmpty()) model.cancelLaunch()
    }

    private fun pointerPedal(pedal: Pedal, travel: Double) {
        // The calibrated amount is stored, so a released key restores it.
        val amount = if (pedal == Pedal.CLUTCH) clutchPedalAmount(travel) else travel
        pointerPedals[pedal] = amount
        // A held key keeps the pedal at full travel.
        model.setPedal(pedal, if (pedal in keyboardPedals) 1.0 else amount)
    }
    private var gateOffset = PointDp(0.0, 0.0)

    fun setRegions(regions: List<TouchRegion>) = deliver(router.setRegions(regions))
    fun began(id: Long, at: PointDp) {
        // Bench input is reported before the router sees the touch.
        onBenchInput()
        deliver(router.began(id, at))
    }
    fun moved(id: Long, at: PointDp) = deliver(router.moved(id, at))
    fun ended(id: Long, at: PointDp) = deliver(router.ended(id, at))
    fun cancelled(id: Long) = deliver(router.cancelled(id))
    fun cancelAll() {
        // onCancel runs before the router's cancel effects are delivered and before held keys are
        // released.
        onCancel()
        deliver(router.cancelAll())
        // Held keys are released too.
        cancelKeyboardPedals()
    }

    /** Accessibility activation of a target, routed like a touch. */
    fun accessibilityActivate(target: TouchTarget) {
        onBenchInput()
        onAccessibilityAction()
        deliver(router.accessibilityActivate(target))
    }

    private fun deliver(effects: List<TouchEffect>) {
        // The router's state is copied before any effect runs, so callbacks and Compose readers
        // fired by the effects already see the state after this event.
        pressed = router.pressed
        captured = router.captured
        for (effect in effects) handle(effect)
    }

    fun handle(effect: TouchEffect) {
        when (effect) {
            is TouchEffect.Haptic -> haptics.play(effect.action)
            is TouchEffect.Activate -> activate(effect.target)
            is TouchEffect.DragBegan -> dragBegan(effect.target, effect.local)
            is TouchEffect.DragMoved -> dragMoved(effect.target, effect.local)
            is TouchEffect.DragEnded -> dragEnded(effect.target)
            is TouchEffect.DragCancelled -> dragCancelled(effect.target)
        }
    }

    fun activate(target: TouchTarget) {
        when (target) {
            TouchTarget.Ignition -> {
                // A stopped engine only starts when beforeIgnition allows it.
                if (model.display.running || beforeIgnition()) {
                    // A denied restart plays the denied cue and shows the notice.
                    if (!model.display.running && model.restartDenied()) {
                        haptics.play(HapticAction.DENIED)
                        model.showRestartNotice()
                        return
                    }
                    // This must be read before toggleIgnition, because the toggle changes running
                    // and a refusal is only a stop if the engine was running.
                    val wasRunning = model.display.running
                    val accepted = model.toggleIgnition()
                    haptics.play(if (accepted) HapticAction.START else HapticAction.STOP)
                    if (accepted) {
                        onIgnition()
                    } else if (wasRunning) {
                        // The press stopped a running engine.
                        onEngineStop()
                    }
                }
            }
            is TouchTarget.Gear -> cue(model.requestGear(target.id))
            is TouchTarget.Paddle -> cue(model.nudgeGear(target.direction))
            TouchTarget.Settings -> onSettings()
            TouchTarget.Inspect -> onInspect()
            TouchTarget.ViewToggle -> onViewToggle()
            is TouchTarget.ViewChip -> onViewChip(target.preset)
            TouchTarget.SlowView -> onSlowView()
            TouchTarget.SeeThrough -> onSeeThrough()
            TouchTarget.DriveMode -> onDriveMode()
            is TouchTarget.PedalTarget, TouchTarget.GateKnob -> Unit
        }
    }

    /** A keyboard gate command, cued like a knob drag. */
    fun gateKey(key: Int) {
        cueGate(model.gateKey(key))
    }

    /** Gate refusals play the denied cue; accepted gate moves stay silent here. */
    private fun cueGate(result: Int?) {
        // Results not listed here, including null and GEAR_ACCEPTED, play nothing.
        when (result) {
            GEAR_DENIED_CLUTCH, GEAR_DENIED_UNSUPPORTED, GEAR_DENIED_ENGINE_OFF -> {
                haptics.play(HapticAction.DENIED)
            }
        }
    }

    /** An accepted gear request cues a shift; a refusal cues denied. */
    private fun cue(result: Int?) {
        // Any other result plays no cue.
        when (result) {
            null -> Unit
            GEAR_ACCEPTED -> haptics.play(HapticAction.SHIFT)
            GEAR_DENIED_CLUTCH, GEAR_DENIED_UNSUPPORTED, GEAR_DENIED_ENGINE_OFF ->
                haptics.play(HapticAction.DENIED)
        }
    }

    // A knob drag keeps the offset between the touch and the knob position.
    private fun dragBegan(target: TouchTarget, point: PointDp) {
        if (target == TouchTarget.GateKnob) {
            // For example, a knob at (100, 40) grabbed at (110, 45) stores an offset of (10, 5),
            // so a later touch at (130, 45) places the knob at (120, 40) instead of snapping it
            // under the finger.
            gateOffset = PointDp(point.x - model.gateKnob.x, point.y - model.gateKnob.y)
            model.gateBegin()
        } else if (target is TouchTarget.PedalTarget) {
            pointerPedal(target.pedal, travel(target.pedal, point))
        }
    }

    private fun dragMoved(target: TouchTarget, point: PointDp) {
        if (target == TouchTarget.GateKnob) {
            cueGate(model.gateMove(point.x - gateOffset.x, point.y - gateOffset.y))
        } else if (target is TouchTarget.PedalTarget) {
            pointerPedal(target.pedal, travel(target.pedal, point))
        }
    }

    private fun dragEnded(target: TouchTarget) {
        if (target == TouchTarget.GateKnob) {
            cueGate(model.gateEnd())
        } else if (target is TouchTarget.PedalTarget) {
            // The stored travel is dropped first, so a later key-up releases the pedal instead of
            // restoring this finger's old travel.
            pointerPedals.remove(target.pedal)
            // A still-held key keeps the pedal at full travel.
            if (target.pedal in keyboardPedals) {
                model.setPedal(target.pedal, 1.0)
            } else {
                model.releasePedal(target.pedal)
            }
        }
    }

    private fun dragCancelled(target: TouchTarget) {
        if (target == TouchTarget.GateKnob) {
            model.gateCancel()
        } else if (target is TouchTarget.PedalTarget) {
            // The stored travel is dropped first, as on drag end, so a later key-up finds no touch
            // travel to restore.
            pointerPedals.remove(target.pedal)
            if (target.pedal in keyboardPedals) {
                model.setPedal(target.pedal, 1.0)
            } else {
                model.cancelPedal(target.pedal)
            }
            // A cancelled pedal drag also cancels any pending launch.
            model.cancelLaunch()
        }
    }

    private fun travel(pedal: Pedal, point: PointDp): Double {
        // With no pedal region or a zero height, travel is 0, which also avoids dividing by zero.
        val frame = router.regionFor(TouchTarget.PedalTarget(pedal))?.frame ?: return 0.0
        if (frame.height <= 0.0) return 0.0
        // y counts down from the frame's top edge, so the bottom gives 0 and the top gives full
        // travel. For example, height 200 and y 50 gives (200 - 50) / 200 = 0.75, while y 250
        // below the frame clamps to 0.
        return ((frame.height - point.y) / frame.height).coerceIn(0.0, 1.0)
    }

    private companion object {
        // Gear and gate request outcomes reported by the model.
        const val GEAR_ACCEPTED = 0
        const val GEAR_DENIED_CLUTCH = 2
        const val GEAR_DENIED_UNSUPPORTED = 3
        const val GEAR_DENIED_ENGINE_OFF = 5
    }
}
