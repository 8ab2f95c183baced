/*
 * Takes the saved-setups flow from start to end: the current configuration is saved under a name,
 * the gearbox is changed, loading the named setup restores it, and then the setup is deleted. Each
 * step is checked against the settings summary line and against the StudioSetupStore text read
 * back from the activity's DataStore, so saves and deletes must reach storage, not just the
 * screen.
 */
package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.persistence.StudioSetupStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupsJobTest {
    @Test
    fun theCurrentSetupIsSavedUnderANameLoadedAndRemoved() {
        val d = CockpitDriver()
        val stored = StudioSetupStore(d.activity.lastConfirmedEngineDataStore)
        // Reads the store's current text, with null read as empty so the contains checks below
        // never throw.
        fun storedText() = runBlocking { stored.restore() }.current.orEmpty()
        val automatic = "Inline-4 Turbo · 8-speed automatic · Stock"
        assertEquals(automatic, d.text(d.find("settingsValue")!!))

        // The user opens the saved setups, adds one and names it "Track day".
        d.tap("setup.open")
        d.waitUntil { d.has("No saved setups") }
        d.tap("setup.add")
        // Fills the name field by calling its SetText semantics action directly; step() then lets
        // Compose recompose before Save is tapped.
        d.find("setup.name")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Track day"))
        d.step()
        d.tap("setup.save")
        d.waitUntil { d.has("Load Track day") }
        assertTrue(d.screenText(), d.has("Setup saved"))
        assertTrue(d.has("Loaded"))
        assertTrue(storedText(), storedText().contains("Track day"))
        d.tap("Close")

        // The gearbox changes to the 6-speed manual.
        d.tap("settingsButton")
        d.tap("tabTRANSMISSION")
        d.tap("6-speed manual")
        d.tap("sheetDone")
        d.waitUntil { d.windows().size == 1 }
        assertEquals("Inline-4 Turbo · 6-speed manual · Stock", d.text(d.find("settingsValue")!!))

        // Loading "Track day" brings the automatic back.
        d.tap("setup.open")
        d.waitUntil { d.has("Load Track day") }
        // "Loaded" is gone because the live gearbox no longer matches the saved setup.
        assertFalse(d.has("Loaded"))
        d.tap("Load Track day")
        d.waitUntil { d.windows().size == 1 }
        assertEquals(automatic, d.text(d.find("settingsValue")!!))

        // Removing it: its menu, Delete, then the confirmation.
        d.tap("setup.open")
        d.waitUntil { d.has("Manage Track day") }
        d.tap("Manage Track day")
        d.tap("Delete")
        assertTrue(d.has("Delete this setup?"))
        // The delete confirmation is accepted through the same setup.save button that saved the
        // setup.
        d.tap("setup.save")
        d.waitUntil { d.has("No saved setups") }
        assertTrue(d.has("Setup deleted"))
        assertFalse(storedText(), storedText().contains("Track day"))
    }
}
