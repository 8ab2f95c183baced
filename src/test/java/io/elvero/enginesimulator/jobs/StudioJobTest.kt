package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.StudioThemeStore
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
class StudioJobTest {
    @Test
    fun theStudioPickerChangesTheThemeAndTheChoiceIsKept() {
        // The last run chose the Pit studio, and DataStore kept it.
        val store = StudioThemeStore(RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore)
        val d = CockpitDriver { runBlocking { store.remember(StudioTheme.PIT) } }
        assertEquals(StudioTheme.PIT, d.app.studioTheme)
        assertEquals(StudioTheme.PIT.abi, d.app.stage!!.studioTheme)

        // The stage boots into the studio layout with the engine's model, in the stored theme.
        assertTrue(d.app.stage!!.modelShown)
        assertEquals(StudioTheme.PIT.abi, d.modelStatus().studioTheme)
        d.tap("Choose studio")
        assertTrue(d.waitUntil { d.has("studioTheme.blueprint") })
        assertTrue(d.app.studioOpen)
        assertTrue(d.has("Pick the backdrop for the engine."))
        for (theme in StudioTheme.entries) {
            assertEquals(theme.name, theme == StudioTheme.PIT, d.find("studioTheme.${theme.id}")!!.config[SemanticsProperties.Selected])
        }

        // The user picks Night: the sheet closes, the stage takes the theme and it is stored.
        d.tap("studioTheme.night")
        d.waitUntil { d.windows().size == 1 }
        assertFalse(d.app.studioOpen)
        assertEquals(StudioTheme.NIGHT, d.app.studioTheme)
        assertEquals(StudioTheme.NIGHT.abi, d.modelStatus().studioTheme)
        assertTrue(d.waitUntil { runBlocking { store.restore() } == StudioTheme.NIGHT })
    }
}
