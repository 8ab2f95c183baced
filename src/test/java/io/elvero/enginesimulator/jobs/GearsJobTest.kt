package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GearsJobTest {
    @Test
    fun cellsPaddlesAndTheManualGateShiftGears() {
        val d = CockpitDriver()
        d.tap("Start")
        d.step(1500)
        // The user binds shift-up to E for later.
        d.bindKey("GEAR_UP", "E")

        // Automatic: the P/R/N/D cells select the gear the dash shows.
        for ((cell, shown) in listOf("R" to "Gear R", "N" to "Gear N", "D" to "Gear D1", "P" to "Gear P")) {
            d.tap(cell)
            assertTrue(d.state(), d.has(shown))
        }

        fun pickInSheet(vararg options: String) {
            d.tap("settingsButton")
            d.tap("tabTRANSMISSION")
            options.forEach { d.tap(it) }
            d.tap("sheetDone")
            d.waitUntil { d.windows().size == 1 }
        }

        // Dual-clutch: under way in D, the paddles step the drive gear up and down.
        pickInSheet("DCT7")
        d.tap("D")
        d.hold("pedalTHROTTLE", 2000)
        val drive = d.app.cockpit.display.labelDriveNumber
        d.tap("Shift up")
        assertTrue(d.state(), d.has("Gear D${drive + 1}"))
        d.tap("Shift down")
        assertTrue(d.state(), d.has("Gear D$drive"))
        d.hold("pedalBRAKE", 4000)

        // Manual with the clutch pedal: the knob is dragged along the neutral rail and up into 1st.
        pickInSheet("MT6", "Clutch pedal")
        val gate = d.app.cockpit.gateLayout!!
        fun dragKnobIntoFirst() {
            fun point(x: Double, y: Double) = d.at("manualGate", (x / gate.width).toFloat(), (y / gate.height).toFloat())
            val finger = d.press(d.nodes().map { d.description(it) }.first { it.startsWith("Gear lever, in") })
            d.move(finger, point(gate.lanes[0], gate.yNeutral))
            d.move(finger, point(gate.lanes[0], gate.yTop))
            d.release(finger)
        }
        // Without the clutch the gear is refused and the cue says why.
        dragKnobIntoFirst()
        assertEquals("Press the clutch to select 1", d.text(d.find("gearCue")!!))
        assertTrue(d.state(), d.has("Gear N"))

        // With the clutch held down the knob seats in 1st; the E key then shifts to 2nd.
        val clutch = d.pedalDown("pedalCLUTCH")
        dragKnobIntoFirst()
        assertTrue(d.state(), d.has("Gear 1") && d.has("Gear lever, in 1"))
        d.key("E")
        assertTrue(d.state(), d.has("Gear 2") && d.has("Gear lever, in 2"))
        // The knob moved to 2nd's slot, below 1st.
        assertEquals(gate.yBottom, d.app.cockpit.gateKnob.y, 0.5)
        d.release(clutch)
    }
}
