package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.persistence.EngineTuningStore
import io.elvero.enginesimulator.persistence.SoundPreferenceStore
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
class SoundTuningJobTest {
    @Test
    fun soundExhaustTunePopsAndTheEngineTuningAreSetAndKept() {
        val d = CockpitDriver()
        val store = RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore
        fun storedTuning() = runBlocking { EngineTuningStore(store).restore() }.orEmpty()
        fun selected(key: String) = d.find(key)!!.config[SemanticsProperties.Selected]

        // The user turns the engine sound off; the choice is kept for the next run.
        d.tap("settingsButton")
        d.tap("tabSOUND")
        d.tap("soundRow")
        assertFalse(d.app.soundEnabled)
        assertTrue(d.waitUntil { runBlocking { !SoundPreferenceStore(store).restore() } })

        // The default engine's tuning: large boost is picked and kept, and the reset comes up.
        assertTrue(selected("tuningCharger-1"))
        d.tap("tuningCharger-2")
        assertTrue(selected("tuningCharger-2"))
        assertEquals(1.0, d.app.engineTuning.boost, 1e-9)
        assertTrue(d.waitUntil { storedTuning().contains("\"i4-turbo\":{") })
        d.scrollTo("tuningReset")
        d.step(1000)
        d.tap("tuningReset")
        assertEquals(0.5, d.app.engineTuning.boost, 1e-9)
        assertFalse(d.has("tuningReset"))
        assertTrue(d.waitUntil { storedTuning().isNotEmpty() && !storedTuning().contains("i4-turbo") })

        // Pops are switched off.
        d.scrollTo("popToggle")
        d.step(1000)
        d.tap("popToggle")
        assertFalse(d.app.cockpit.display.popSoundOn)
        assertTrue(d.screenText().contains("Exhaust pops\nOff"))

        // An engine without a fixed voice (previewed) offers exhaust and tune: short exhaust, street
        // tune; the settings row names the tune.
        d.tap("tabENGINE")
        d.tap("engineRow-v6-mid")
        d.waitUntil { d.windows().size == 1 }
        d.tap("settingsButton")
        d.tap("tabSOUND")
        d.tap("Short")
        d.tap("Street")
        assertEquals(1, d.app.cockpit.display.exhaust)
        assertEquals(1, d.app.cockpit.display.tune)
        d.tap("sheetDone")
        assertEquals("V6 Mid · 8-speed automatic · Street", d.text(d.find("settingsValue")!!))
    }
}
