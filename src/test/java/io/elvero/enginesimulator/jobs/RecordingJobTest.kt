package io.elvero.enginesimulator.jobs

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.core.content.IntentCompat
import io.elvero.enginesimulator.CockpitDriver
import io.elvero.enginesimulator.recording.DriveRecordingService
import io.elvero.enginesimulator.recording.DriveRecordingState
import io.elvero.enginesimulator.recording.RecordingPhase
import io.elvero.enginesimulator.recording.projectionConsent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingJobTest {
    /** Steps frames no faster than real time until [done]. */
    private fun realTime(d: CockpitDriver, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { d.state() }
            d.step()
            Thread.sleep(16)
        }
    }

    @Test
    fun recordAfterConsentUntilStopThenSaveEndsWithAReasonAndAClipIsShared() {
        // Robolectric has no encoders: a pass-through codec stands for the device's AAC encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, out -> out.put(input) })
        val d = CockpitDriver()
        d.tap("Start")
        d.step(1000)

        // Record asks the system for screen-capture consent; the user allows it.
        d.tap("recording.toggle")
        assertEquals(RecordingPhase.REQUESTING, DriveRecordingState.session.phase)
        assertTrue(d.has("Preparing…"))
        val ask = shadowOf(d.activity).nextStartedActivityForResult.intent
        assertEquals("com.android.systemui", ask.component?.packageName)
        shadowOf(d.activity).receiveResult(ask, Activity.RESULT_OK, projectionConsent())

        // The activity starts the recording service with the consent; Robolectric leaves running it to us.
        val start = shadowOf(d.activity.application).nextStartedService
        assertEquals(DriveRecordingService::class.java.name, start.component?.className)
        Robolectric.buildService(DriveRecordingService::class.java, start).create().startCommand(0, 1)
        assertEquals(RecordingPhase.RECORDING, DriveRecordingState.session.phase)
        // The engine sound plays in real time: simulated time runs no faster than the capture reads it.
        realTime(d) { DriveRecordingState.elapsed == 2 }
        assertEquals(2, DriveRecordingState.elapsed)
        assertTrue(d.has("Stop recording"))

        // Stop: the clip is saved on IO threads. Robolectric's screen recorder writes no video, so
        // saving ends with its reason, which the cockpit shows once it has redrawn.
        d.tap("recording.toggle")
        realTime(d) { DriveRecordingState.session.phase == RecordingPhase.IDLE && d.has("Recording failed") }
        assertTrue(d.screenText(), d.has("The recording could not be saved."))
        d.tap("OK")
        assertTrue(d.has("Record"))

        // Share: with a clip where the export leaves it, the share button opens the chooser for it.
        val clip = File(d.activity.cacheDir, "recordings/drive-1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        DriveRecordingState.clip = clip
        d.step(100)
        d.tap("recording.recent")
        val chooser = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        assertEquals(Uri.parse("content://io.elvero.enginesimulator.recordings/recordings/drive-1.mp4"), IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java))
    }
}
