package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsNode
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.RewardDialogPhase
import io.elvero.enginesimulator.persistence.EnginePassStore
import io.elvero.enginesimulator.persistence.EnginePasses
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
class EnginesJobTest {
    @Test
    fun anEnginePassIsHonouredForADayAndCheckedAgainOnReturn() {
        // A previous run earned a pass for the Inline-6 22.5 hours ago: 90 minutes are left.
        val now = System.currentTimeMillis().toDouble()
        val d = CockpitDriver {
            val passes = EnginePasses(setOf("i6-twin")).apply { grant("i6-twin", now - EnginePasses.DURATION_MS + 90 * 60_000) }
            runBlocking { EnginePassStore(RuntimeEnvironment.getApplication().lastConfirmedEngineDataStore).remember(passes.encoded()) }
        }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        fun card(key: String) = all(d.find("engineRow-$key")!!).joinToString(" ") { d.text(it) }
        val default = d.app.catalog.defaultEngine.id

        // The configuration sheet shows the time left on its card; picked, it starts without an ad.
        d.tap("settingsButton")
        assertTrue(card("i6-twin"), card("i6-twin").contains("1 h left"))
        d.tap("engineRow-i6-twin")
        d.waitUntil { d.windows().size == 1 }
        d.tap("Start")
        d.step(1500)
        assertTrue(d.state(), d.app.cockpit.display.running)
        assertFalse(d.app.rewardDialogVisible)
        assertEquals("Inline-6 Twin-Turbo · 8-speed automatic · Stock", d.text(d.find("settingsValue")!!))

        // The app goes to the background and comes back two hours later (the model's wall clock
        // moves; Robolectric does not move System.currentTimeMillis() for app classes).
        d.controller.pause().stop()
        AndroidAppModel::class.java.getDeclaredField("wallNowMs").apply { isAccessible = true }
            .set(d.app, { now + 2 * 60 * 60_000.0 })
        d.controller.restart().start().resume()
        d.step(500)
        // The pass is checked again: it has lapsed, so the default engine is back with a notice.
        assertEquals(d.state(), default, d.app.cockpit.display.engine)
        assertTrue(d.screenText(), d.has("The engine pass expired. Back to the default engine."))

        // The engine is locked again: picked, its start goes through the reward dialog.
        d.tap("settingsButton")
        assertTrue(card("i6-twin"), card("i6-twin").contains("Unlock with an ad"))
        d.tap("engineRow-i6-twin")
        d.waitUntil { d.windows().size == 1 }
        d.tap("Unlock")
        assertEquals(RewardDialogPhase.PROMPT, d.app.rewardDialogPhase)
        assertTrue(d.has("Unlock this engine"))
        assertFalse(d.app.cockpit.display.running)
    }
}
