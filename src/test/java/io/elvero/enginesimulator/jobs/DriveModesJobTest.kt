package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveModesJobTest {
    @Test
    fun theKnobCyclesTheModesAndCustomAxesAreEditedAndKept() {
        val d = CockpitDriver()
        d.tap("Start")
        d.step(1500)
        // Where the rev needle gets to on a quick stab of throttle from idle: the drive mode sets how fast it rises.
        fun stab(): Double {
            val finger = d.pedalDown("pedalTHROTTLE")
            d.step(200)
            return d.app.cockpit.needleDeg.also { d.release(finger); d.step(2500) }
        }
        val comfort = stab()

        // Each turn of the knob names the mode and the next one, plays the mode's effect and sets its axes.
        for ((mode, next) in listOf(DriveModeId.SPORT to "Sport+", DriveModeId.SPORT_PLUS to "Custom")) {
            d.tap("driveMode")
            assertEquals(mode, d.app.driveMode)
            assertTrue(d.has("Drive mode ${d.activity.getString(mode.labelRes)}. Next: $next"))
            assertEquals(mode, d.app.modeFx.cue?.mode)
            d.step(1500)
        }
        val sportPlus = stab()
        assertTrue("comfort $comfort, sport+ $sportPlus", sportPlus > comfort + 30)

        // The first turn to Custom opens its settings; the user sets a comfortable throttle.
        d.tap("driveMode")
        assertEquals(DriveModeId.CUSTOM, d.app.driveMode)
        assertTrue(d.state(), d.app.configurationOpen && d.has("Custom mode is on."))
        d.scrollTo("customDriveThrottle-comfort")
        d.tap("customDriveThrottle-comfort")
        d.tap("sheetDone")
        d.waitUntil { d.windows().size == 1 }
        assertEquals(DriveLevel.COMFORT, d.app.cockpit.display.driveAxes.throttle)
        assertTrue(stab() < sportPlus - 30)

        // The edited axes are kept, and the knob goes round to Comfort without reopening the sheet.
        val kept = DriveAxes(DriveLevel.COMFORT, DriveLevel.COMFORT, ValveLevel.QUIET, DriveLevel.SPORT)
        val store = CustomDriveStore(RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore)
        assertTrue(d.waitUntil { runBlocking { store.restore() } == CustomDriveRestore.Saved(kept) })
        d.tap("driveMode")
        assertEquals(DriveModeId.COMFORT, d.app.driveMode)
        assertTrue(d.state(), d.windows().size == 1 && d.has("Drive mode Comfort. Next: Sport"))
    }
}
