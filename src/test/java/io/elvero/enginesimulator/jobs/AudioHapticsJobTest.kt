package io.elvero.enginesimulator.jobs

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.app.EngineAudioStatus
import io.elvero.enginesimulator.app.NativeAudioRuntime
import io.elvero.enginesimulator.cockpit.DriveModeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioHapticsJobTest {
    @Test
    fun theEngineSoundsAndBuzzesPausesForACallFollowsTheOutputAndHonoursReducedMotion() {
        val d = CockpitDriver()
        val audioManager = d.activity.getSystemService(AudioManager::class.java)!!
        val audio = d.app.javaClass.getDeclaredField("audio").apply { isAccessible = true }.get(d.app) as NativeAudioRuntime
        // The native handle of the engine's sound output (0 while none is open).
        val output = { NativeAudioRuntime::class.java.getDeclaredField("audio").apply { isAccessible = true }.getLong(audio) }

        // Start: the engine's sound output runs and its catch is felt as a haptic beat.
        d.tap("Start")
        d.step(1000)
        assertEquals(EngineAudioStatus.RUNNING, audio.status)
        assertEquals(HapticFeedbackConstants.GESTURE_START, shadowOf(d.activity.window.decorView).lastHapticFeedbackPerformed())

        // A call takes the audio: the sound output closes and the cockpit says why; after the
        // call it stays paused until the user's next action brings it back.
        audioManager.mode = AudioManager.MODE_IN_CALL
        d.step(500)
        assertEquals(0L, output())
        assertTrue(d.has("Sound paused by another app"))
        audioManager.mode = AudioManager.MODE_NORMAL
        d.step(500)
        assertTrue(d.has("Sound paused by another app"))
        d.tap("settingsButton")
        d.tap("sheetDone")
        d.waitUntil { d.windows().size == 1 }
        assertEquals(EngineAudioStatus.RUNNING, audio.status)
        assertFalse(d.has("Sound paused by another app"))

        // Headphones connect: the sound output is opened again on the new route.
        val before = output()
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true)
        d.step(500)
        assertNotEquals(before, output())
        assertNotEquals(0L, output())
        assertEquals(EngineAudioStatus.RUNNING, audio.status)

        // The drive-mode knob plays its effect, unless the system's animations are turned off.
        d.tap("Drive mode Comfort. Next: Sport")
        assertNotNull(d.app.modeFx.cue)
        d.step(3000)
        Settings.Global.putFloat(d.activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        d.activity.contentResolver.notifyChange(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), null)
        d.step(100)
        d.tap("Drive mode Sport. Next: Sport+")
        assertEquals(DriveModeId.SPORT_PLUS, d.app.driveMode)
        assertNull(d.app.modeFx.cue)
    }
}
