package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.R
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
class StartJobTest {
    @Test
    fun theSplashGivesWayToTheCockpitWithTheLastRunsSettings() {
        // The last run turned the sound off, and DataStore kept it.
        val d = CockpitDriver {
            runBlocking { SoundPreferenceStore(RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore).remember(false) }
        }
        // The activity starts under the splash theme, which hands over to the app's theme.
        assertEquals(R.style.Theme_EngineSimulator_Starting, d.activity.packageManager.getActivityInfo(d.activity.componentName, 0).theme)
        assertEquals(R.style.Theme_EngineSimulator, d.activity.themeResId)
        assertTrue(d.app.engineReady)

        // The cockpit: the default engine in park, the dials and telltales, the booted 3D stage.
        assertTrue(d.state(), d.state().startsWith("engine=${d.app.catalog.defaultEngine.key} running=false rpm=0 gear=P"))
        assertEquals("Inline-4 Turbo · 8-speed automatic · Stock", d.text(d.find("settingsValue")!!))
        for (key in listOf("cluster", "Speed —", "Engine speed 0 rpm", "Gear P", "telltaleOIL", "3D engine view", "Start")) {
            assertTrue(key, d.has(key))
        }
        assertFalse(d.has("stageBootCover"))

        // The sound setting of the last run is restored.
        d.tap("settingsButton")
        d.tap("tabSOUND")
        assertEquals(ToggleableState.Off, d.find("soundRow")!!.config[SemanticsProperties.ToggleableState])
        assertFalse(d.app.soundEnabled)
    }
}
