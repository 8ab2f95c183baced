/*
 * Drives the cockpit through the UI with CockpitDriver under Robolectric. The ignition button
 * starts and stops the engine. A locked engine picked in the settings sheet then opens the reward
 * dialog instead of running.
 */
package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.app.RewardDialogPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IgnitionJobTest {
    @Test
    fun theButtonStartsAndStopsTheEngineAndALockedOneAsksForTheAd() {
        val d = CockpitDriver()
        d.tap("Start")
        d.step(1500)
        assertTrue(d.app.cockpit.display.running)
        assertTrue(d.has("Stop"))
        // The regex accepts any speed from 500 to 999 rpm, so a reading such as 750 passes without
        // pinning an exact value.
        assertTrue(d.screenText(), d.screenText().contains(Regex("Engine speed [5-9]\\d\\d rpm")))

        d.tap("Stop")
        d.step(1500)
        assertFalse(d.app.cockpit.display.running)
        assertTrue(d.has("Start"))

        // A locked engine picked in the sheet is previewed; its start opens the reward dialog.
        d.tap("settingsButton")
        d.tap("engineRow-i6-twin")
        // A single window means the settings sheet has closed after the pick.
        d.waitUntil { d.windows().size == 1 }
        assertTrue(d.has("Previewing a locked engine. Start it to unlock."))
        d.tap("Unlock")
        assertEquals(RewardDialogPhase.PROMPT, d.app.rewardDialogPhase)
        assertTrue(d.has("Unlock this engine"))
        assertTrue(d.has("Inline-6 Twin-Turbo"))
        // Stepping 1.5 s with the dialog open shows the start was held back, not just delayed.
        d.step(1500)
        assertFalse(d.app.cockpit.display.running)

        d.tap("adCancel")
        assertFalse(d.app.rewardDialogVisible)
        assertFalse(d.has("Unlock this engine"))
    }
}
