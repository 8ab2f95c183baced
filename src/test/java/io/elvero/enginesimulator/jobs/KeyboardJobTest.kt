package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsNode
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.input.KeyboardCommand
import io.elvero.enginesimulator.persistence.KeyboardPreferenceStore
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
class KeyboardJobTest {
    @Test
    fun theDialogBindsCapturesAndResetsKeysThatDriveTheCockpit() {
        val d = CockpitDriver()
        val store = KeyboardPreferenceStore(RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore)
        // What a row of the dialog reads: the command and its key.
        fun texts(n: SemanticsNode): List<String> = listOf(d.text(n)) + n.children.flatMap { texts(it) }
        fun row(command: String) = texts(d.find("keyboardBinding-$command")!!).filter { it.isNotEmpty() }

        d.tap("settingsButton")
        d.tap("keyboardSettingsButton")
        assertEquals(listOf("Settings", ","), row("SETTINGS"))

        // Ignition: the capture refuses a key it can't use and one already taken, then takes I.
        d.tap("keyboardBinding-IGNITION")
        assertTrue(d.has("Press a key…"))
        d.key("CAPS_LOCK")
        assertTrue(d.has("That key can't be used."))
        d.key("COMMA")
        assertTrue(d.has("That key is already in use."))
        d.key("I")
        // The key is stored on an IO thread; the row shows it once the dialog has redrawn.
        d.waitUntil { row("IGNITION") == listOf("Ignition", "I") }
        assertEquals(listOf("Ignition", "I"), row("IGNITION"))
        assertTrue(runBlocking { store.restore() }!!.lines().contains("IGNITION\ti"))
        d.closeKeyboardSettings()

        // In the cockpit, I starts the engine and the comma key opens the settings.
        d.key("I")
        d.step(1500)
        assertTrue(d.state(), d.app.cockpit.display.running)
        d.key("COMMA")
        assertTrue(d.state(), d.app.configurationOpen)

        // Reset puts the default keys back: I is free again and no longer stops the engine.
        d.tap("keyboardSettingsButton")
        d.scrollTo("keyboardReset", "keyboardSettings")
        d.tap("keyboardReset")
        assertTrue(d.waitUntil { d.app.keyboardSettings.bindings[KeyboardCommand.IGNITION].isEmpty() })
        assertFalse(runBlocking { store.restore() }!!.lines().contains("IGNITION\ti"))
        d.closeKeyboardSettings()
        d.key("I")
        d.step(1500)
        assertTrue(d.state(), d.app.cockpit.display.running)
    }
}
