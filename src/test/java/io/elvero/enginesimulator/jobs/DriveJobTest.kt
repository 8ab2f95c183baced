package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveJobTest {
    @Test
    fun pedalsByTouchAndKeysMoveTheEngineAndTheCar() {
        val d = CockpitDriver()
        d.tap("Start")
        d.step(1500)
        val idle = d.app.cockpit.display
        assertEquals("Running", d.activity.getString(CockpitPresentation.phaseLabelRes(idle.phase)))

        // A finger holds the throttle to the floor: the engine revs, the needle and the shift LEDs
        // follow, and the pedal shows its travel.
        val finger = d.pedalDown("pedalTHROTTLE")
        d.step(1500)
        val revved = d.app.cockpit.display
        assertTrue(d.state(), revved.rpm > idle.rpm + 4000)
        assertTrue(revved.needleDeg > idle.needleDeg + 90)
        assertTrue(revved.led.lit > 10)
        assertTrue(d.has("100%"))
        d.release(finger)
        d.step(3000)
        assertTrue(d.state(), d.app.cockpit.display.rpm < idle.rpm + 300)

        // In D the throttle moves the car and the speed dial; the brake stops it.
        d.tap("D")
        d.hold("pedalTHROTTLE", 3000)
        assertTrue(d.state(), d.app.cockpit.display.speedKph!! > 30)
        d.hold("pedalBRAKE", 5000)
        assertEquals(d.state(), 0.0, d.app.cockpit.display.speedKph!!, 0.5)

        // The throttle bound to W in the keyboard settings revs the engine as the pedal does.
        d.tap("N")
        d.bindKey("THROTTLE", "W")
        d.keyDown("W")
        d.step(1500)
        assertTrue(d.state(), d.app.cockpit.display.rpm > idle.rpm + 4000)
        d.keyUp("W")
        d.step(3000)
        assertTrue(d.state(), d.app.cockpit.display.rpm < idle.rpm + 300)
    }
}
