/*
 * Drives CockpitModel over a native core session with a hand-stepped clock to check ignition,
 * throttle, gear requests and the manual shift gate. The clock lambda reads the now field, and run
 * advances it by 0.05 s before each onFrame call, so model time and frames move together. Helpers
 * start the engine and prepare the six-speed manual gate, and dragInto moves the knob from its
 * resting place into the pocket of a given gear. Each test closes the model afterwards.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CockpitModelTest {
    private val catalog = EscoreCatalog.fromNative()
    private var now = 0.0
    /**
     * The model's clock is the now field, which only run advances; checkNotNull fails setup if the
     * native session cannot be opened.
     */
    private val model = CockpitModel(checkNotNull(EscoreSession.openNative())) { now }

    @After
    fun close() = model.close()

    /**
     * 1.0 s divided by 0.05 gives about 20 frames; toInt truncates, so any remainder shorter than
     * one step adds no frame.
     */
    private fun run(seconds: Double) = repeat((seconds / 0.05).toInt()) {
        now += 0.05
        model.onFrame(0.05, paused = false, hidden = false)
    }

    /**
     * toggleIgnition is expected to return true, and one second of frames is expected to bring the
     * engine to running.
     */
    private fun start() {
        assertTrue(model.toggleIgnition())
        run(1.0)
        assertTrue(model.display.running)
    }

    /**
     * The transmission keyed mt6 must be selected before starting, and layoutGate runs last so
     * that gateLayout exists when dragInto reads it.
     */
    private fun useManualGate(clutchMode: Int) {
        model.setTransmission(catalog.transmissions.first { it.key == "mt6" }.id)
        model.setClutchMode(clutchMode)
        start()
        model.layoutGate(160.0, 220.0)
    }

    /** Drags the knob from where it rests into the pocket of [gear] and lets go. */
    private fun dragInto(gear: Int): Int? {
        val layout = checkNotNull(model.gateLayout)
        // indexOf gives -1 if no pocket holds the gear, and the pocketX lookup then throws.
        val pocket = layout.pocketGear.indexOf(gear)
        model.gateBegin()
        // The gateMove result is what the tests check: 0 when the gear engages and 2 for a miss
        // that needs the clutch.
        val result = model.gateMove(layout.pocketX[pocket], layout.pocketY[pocket])
        model.gateEnd()
        return result
    }

    @Test
    fun ignitionThenThrottleRaisesRpmAndSpeedOverFrames() {
        start()
        // A result of 0 means the request is accepted; even so, the automatic's readout is
        // expected to show D1 after the throttle runs.
        assertEquals(0, model.requestGear(3))
        model.setPedal(Pedal.THROTTLE, 1.0)
        var rpm = model.display.rpm
        var speed = 0.0
        // Each of the three half-second steps must raise both rpm and speed, not just the total
        // over all three.
        repeat(3) {
            run(0.5)
            assertTrue(model.display.rpm > rpm && model.display.speedKph!! > speed)
            rpm = model.display.rpm
            speed = model.display.speedKph!!
        }
        val shown = CockpitPresentation.from(model.display, catalog.defaultEngine.key, "at8")
        assertEquals(PhaseTone.LIVE, shown.phaseTone)
        assertEquals("D1", shown.gearReadout)
    }

    @Test
    fun gearRequestWithTheEngineOffIsDeniedUntilItRuns() {
        // With the engine off the request returns 5 and leaves an ENGINE_OFF notice, and starting
        // the engine clears that notice.
        assertEquals(5, model.requestGear(3))
        assertEquals(GearNotice.Reason.ENGINE_OFF, model.visibleGearNotice?.reason)
        start()
        assertNull(model.visibleGearNotice)
        assertEquals(0, model.requestGear(3))
    }

    @Test
    fun gateDragIntoAPocketEngagesThatPocketsGear() {
        useManualGate(clutchMode = 0)
        var engaged = 0
        model.onGateEngaged = { engaged++ }
        // With clutch mode 0 the drag into gear 4 engages directly and fires onGateEngaged exactly
        // once.
        assertEquals(0, dragInto(4))
        assertEquals(4, model.gateKnob.actual)
        assertEquals(4, model.display.gear)
        assertEquals(1, engaged)
    }

    @Test
    fun directClutchGateNeedsThePedalAndAMissSpringsBack() {
        useManualGate(clutchMode = 1)
        var misses = 0
        model.onLeverMiss = { misses++ }
        // With clutch mode 1 and the pedal up, the drag returns 2, the displayed gear is 2 and
        // onLeverMiss fires once.
        assertEquals(2, dragInto(4))
        assertEquals(GearNotice.Reason.CLUTCH, model.visibleGearNotice?.reason)
        assertEquals(2, model.display.gear)
        assertEquals(1, misses)
        // Pressing the clutch fully clears the CLUTCH notice, and the same drag then returns 0.
        model.setPedal(Pedal.CLUTCH, 1.0)
        assertNull(model.visibleGearNotice)
        assertEquals(0, dragInto(4))
        assertEquals(4, model.display.gear)
    }

    @Test
    fun releasingADirectClutchAtStandstillStallsAndShowsTheRestartNotice() {
        useManualGate(clutchMode = 1)
        model.setPedal(Pedal.CLUTCH, 1.0)
        assertEquals(0, model.requestGear(4))
        // Letting the clutch go in fourth gear with no throttle is expected to stall the engine
        // within one second of frames, so a restart is denied.
        model.releasePedal(Pedal.CLUTCH)
        run(1.0)
        assertFalse(model.display.running)
        assertEquals(CockpitPresentation.PHASE_STALLED, model.display.phase)
        assertEquals(GearNotice.Reason.STALLED, model.visibleGearNotice?.reason)
        assertTrue(model.restartDenied())
    }
}
