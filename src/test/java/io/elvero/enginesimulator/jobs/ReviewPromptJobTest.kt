package io.elvero.enginesimulator.jobs

import android.content.Context
import io.elvero.enginesimulator.CockpitDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewPromptJobTest {
    @Test
    fun aStopAfterEnoughRevvingAsksPlayForAReview() {
        // A previous run counted one launch; this start counts the second.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("review-prompt", Context.MODE_PRIVATE)
        val d = CockpitDriver { prefs.edit().putInt("launches", 1).commit() }
        assertEquals(2, prefs.getInt("launches", 0))
        // What the Play review package reports (Robolectric logs every tag at info and above).
        fun requests() = ShadowLog.getLogsForTag("PlayCore").filter { "requestInAppReview" in it.msg }

        // Five seconds on the throttle, then the user stops the engine: too little for the policy.
        d.tap("Start")
        d.step(1000)
        d.hold("pedalTHROTTLE", 5000)
        d.tap("Stop")
        d.step(2500)
        assertTrue(requests().isEmpty())

        // Another sixteen seconds (over twenty in all), a stop, and two seconds later the app asks
        // Play for the review flow.
        d.tap("Start")
        d.step(1000)
        d.hold("pedalTHROTTLE", 16000)
        d.tap("Stop")
        d.step(2500)
        assertFalse(d.app.cockpit.display.running)
        assertEquals(ShadowLog.getLogs().filter { it.tag == "PlayCore" }.toString(), 1, requests().size)
        // Robolectric has no Play Store, so the request fails there: no review shows and no
        // attempt is stored, which leaves the next launch free to ask again.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "Play Store app is either not installed" in it.msg })
        assertFalse(prefs.contains("lastAttemptMs"))
    }
}
