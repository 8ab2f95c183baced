package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.persistence.ClutchModeStore
import io.elvero.enginesimulator.persistence.LeverSizeStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransmissionJobTest {
    @Test
    fun theGearboxClutchModeAndLeverSizeAreChosenAndKept() {
        val store = RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore
        val clutchModes = ClutchModeStore(store)
        val leverSizes = LeverSizeStore(store)
        // The last run chose the clutch pedal and the large lever.
        val d = CockpitDriver { runBlocking { clutchModes.remember(ClutchModeStore.DIRECT); leverSizes.remember(LeverSize.LARGE) } }
        d.tap("settingsButton")
        d.tap("tabTRANSMISSION")
        // The automatic offers no clutch options; a manual gearbox does, as the last run left them.
        assertFalse(d.has("Clutch pedal"))
        d.tap("MT5")
        assertEquals("Inline-4 Turbo · 5-speed manual · Stock", d.text(d.find("settingsValue")!!))
        assertEquals(1, d.app.cockpit.display.clutchMode)
        assertTrue(d.has("pedalCLUTCH"))
        assertEquals(ToggleableState.On, d.find("leverSizeRow")!!.config[SemanticsProperties.ToggleableState])

        // The user picks the automatic clutch and the standard lever.
        d.tap("Automatic clutch")
        d.tap("leverSizeRow")
        assertEquals(0, d.app.cockpit.display.clutchMode)
        assertEquals(ToggleableState.Off, d.find("leverSizeRow")!!.config[SemanticsProperties.ToggleableState])
        d.tap("sheetDone")
        d.waitUntil { d.windows().size == 1 }

        // The cockpit shows the 5-speed gate without a clutch pedal, and both choices are stored.
        assertTrue(d.has("5-speed manual gate"))
        assertFalse(d.has("pedalCLUTCH"))
        assertEquals(LeverSize.STANDARD, d.app.leverSize)
        assertTrue(d.waitUntil { runBlocking { clutchModes.restore() == ClutchModeStore.AUTO && leverSizes.restore() == LeverSize.STANDARD } })
    }
}
