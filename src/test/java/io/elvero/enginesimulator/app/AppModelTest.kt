package io.elvero.enginesimulator.app

import android.app.Activity
import android.os.Looper
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.input.KeyboardCommand
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.persistence.EnginePasses
import io.elvero.enginesimulator.persistence.EngineReturnNotice
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore
import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppModelTest {
    // The model draws from the Choreographer; paused, it runs one frame each time the clock passes one.
    private fun idle(ms: Long = 500) = repeat((ms / 16).toInt()) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // DataStore writes finish on their own thread, in real time.
    private fun idleUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) {
            idle(16)
            Thread.sleep(5)
        }
    }

    private fun pressIgnition(app: AndroidAppModel) {
        app.input.activate(TouchTarget.Ignition)
        idle(1500)
    }

    @Test
    fun lockedEngineStartsOnlyWithAPassThatLastsADay() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = AdSdkConfiguration.create(
            false, true, "ca-app-pub-0000000000000000~0000000000",
            "ca-app-pub-0000000000000000/0000000000", "ca-app-pub-0000000000000000/0000000001",
        )
        fun session() = NativeSessionViewModel.create(activity, ads).also { it.presentationHost.attach(activity) }.app
        val app = session()
        val default = app.catalog.defaultEngine
        val locked = app.catalog.engines.first { it.id != default.id }
        runBlocking { app.restoreOnce() }
        app.start()
        idle()
        assertEquals(default.id, app.cockpit.display.engine)

        // The default engine starts; W, bound to the throttle in the keyboard settings, revs it.
        pressIgnition(app)
        assertTrue(app.cockpit.display.running)
        app.beginKeyboardBinding(KeyboardCommand.THROTTLE)
        app.captureKeyboardBinding("w")
        idleUntil { app.keyboardSettings.capturing == null }
        val idleRpm = app.cockpit.display.rpm
        assertTrue(app.keyboardDown("w"))
        idle(1500)
        assertTrue(app.cockpit.display.rpm > idleRpm + 1000)
        app.keyboardUp("w")
        pressIgnition(app)

        // Settings made now are kept for the next session.
        app.changeSoundEnabled(false)
        app.changeLeverSize(LeverSize.LARGE)
        app.chooseStudioTheme(StudioTheme.NIGHT)

        // A locked engine opens the reward dialog instead of starting.
        app.selectEngine(locked.id)
        pressIgnition(app)
        assertEquals(RewardDialogPhase.PROMPT, app.rewardDialogPhase)
        assertFalse(app.cockpit.display.running)

        // The ad network has no fill, so the app grants the pass without an ad; then the engine starts.
        idleUntil { app.canWatchAd }
        app.watchPendingEngine()
        idleUntil { app.grantedWithoutAd }
        assertEquals(RewardDialogPhase.DONE, app.rewardDialogPhase)
        app.confirmRewardNotice()
        pressIgnition(app)
        assertFalse(app.rewardDialogVisible)
        assertTrue(app.cockpit.display.running)

        // The pass, the engine and the settings are stored: the next session restores them and starts it.
        val stored = LastConfirmedEngineStore(activity.lastConfirmedEngineDataStore, app.catalog.lastConfirmedEngineCodec())
        idleUntil { runBlocking { stored.restore() }.engineId == locked.key }
        app.close()
        val next = session()
        runBlocking { next.restoreOnce() }
        next.start()
        assertEquals(locked.id, next.cockpit.display.engine)
        // Granted on the wall clock: it runs a day from now.
        assertEquals(EnginePasses.Remaining(true, 23), next.enginePasses.remaining(locked.key, System.currentTimeMillis().toDouble()))
        assertFalse(next.soundEnabled)
        assertEquals(LeverSize.LARGE, next.leverSize)
        assertEquals(StudioTheme.NIGHT, next.studioTheme)
        pressIgnition(next)
        assertTrue(next.cockpit.display.running)

        // A day later the pass is gone: back from the background the default engine is set, and
        // the locked one is refused again. Robolectric does not move System.currentTimeMillis()
        // for app classes, so the model's own wall clock is moved.
        pressIgnition(next)
        next.stop()
        val dayLater = next.wallNowMs() + 24 * 60 * 60 * 1000.0
        AndroidAppModel::class.java.getDeclaredField("wallNowMs").apply { isAccessible = true }.set(next, { dayLater })
        next.start()
        idle()
        assertEquals(EngineReturnNotice.EXPIRED, next.engineReturnNotice)
        assertEquals(default.id, next.cockpit.display.engine)
        next.selectEngine(locked.id)
        pressIgnition(next)
        assertEquals(RewardDialogPhase.PROMPT, next.rewardDialogPhase)
        assertFalse(next.cockpit.display.running)
        next.close()
    }
}
