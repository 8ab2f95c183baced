package io.elvero.enginesimulator.recording

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.core.JniGateway
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

/** What the system's consent screen hands back: a projection token (here a local fake) in the result data. */
internal fun projectionConsent(): Intent {
    lateinit var binder: Binder
    val token = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
        when (method.returnType) {
            IMediaProjection::class.java.getMethod("asBinder").returnType -> binder
            Boolean::class.javaPrimitiveType -> true
            Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IInterface
    binder = object : Binder() {
        override fun queryLocalInterface(descriptor: String) = token
    }
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveRecordingServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val session get() = DriveRecordingState.session

    /** Requests and grants a recording as MainActivity does, then starts the service with its intent. */
    private fun startService(consent: Intent): DriveRecordingService {
        val request = DriveRecordingState.request()!!
        DriveRecordingState.session = session.granted(request)!!
        val start = Intent(context, DriveRecordingService::class.java)
            .setAction("drive-recording-start")
            .putExtra("request", request)
            .putExtra("consent", consent)
        return Robolectric.buildService(DriveRecordingService::class.java, start).create().startCommand(0, 1).get()
    }

    private fun recordingDisplays() =
        context.getSystemService(DisplayManager::class.java)!!.displays.count { it.name == "drive-recording" }

    @Test
    fun aConsentedRecordingCapturesScreenAndEngineSoundUntilStopThenEndsWithAClipOrAReason() {
        val core = JniGateway()
        val native = core.createSession()
        val engine = JniAdvancedGateway()
        val output = engine.openAudioOutput(native, 0, 0, false)
        // Robolectric has no encoders: a pass-through codec stands for the device's AAC encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, out -> out.put(input) })
        val service = startService(projectionConsent())

        assertEquals(RecordingPhase.RECORDING, session.phase)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Recording your drive", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, recordingDisplays())
        // The engine's output plays in real time, so the tap fills as fast as the capture reads it.
        for (step in 0..10) {
            engine.publishAudio(output, native, false, false, false, step * 100.0)
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, DriveRecordingState.elapsed)

        DriveRecordingState.stop!!.invoke()
        assertEquals(RecordingPhase.FINISHING, session.phase)
        assertNull(DriveRecordingState.stop)
        assertEquals(0, recordingDisplays())
        val until = System.currentTimeMillis() + 30_000
        while (session.phase != RecordingPhase.IDLE && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The screen recorder and the extractor have no working shadow: the recorder writes no file and
        // the extractor reads no track, so the audio is encoded and the recorder stopped, and the path
        // ends in RecordingMux with the finishing failure.
        assertEquals(RecordingPhase.IDLE, session.phase)
        assertEquals(R.string.recording_finish_failed, DriveRecordingState.error)
        assertNull(DriveRecordingState.clip)
        val failure = ShadowLog.getLogsForTag("EngineRecording").single().throwable
        assertTrue(failure.stackTrace.any { it.className == RecordingMux::class.java.name })
        assertTrue(shadowOf(service).isForegroundStopped)
        engine.destroyAudio(output)
        core.destroySession(native)
    }

    @Test
    fun aConsentWithoutAProjectionEndsOnlyItsOwnRequestWithStartFailed() {
        DriveRecordingState.error = R.string.recording_unavailable
        val refused = DriveRecordingState.request()!!
        assertNull(DriveRecordingState.error)
        assertNull(DriveRecordingState.request())
        DriveRecordingState.session = session.cancel(refused)!!

        val service = startService(Intent())
        assertEquals(RecordingPhase.IDLE, session.phase)
        assertEquals(R.string.recording_start_failed, DriveRecordingState.error)
        assertEquals(1, shadowOf(service).stopSelfId)
        // A late failure or consent for an older request leaves the current one alone.
        val current = DriveRecordingState.request()!!
        DriveRecordingState.fail(refused, R.string.recording_audio_failed)
        assertNull(session.granted(refused))
        assertEquals(RecordingPhase.REQUESTING, session.phase)
        assertNull(DriveRecordingState.error)
        // Stop may come before the recording has begun.
        DriveRecordingState.session = session.granted(current)!!
        assertEquals(RecordingPhase.FINISHING, session.finish(current)!!.phase)
        DriveRecordingState.session = session.copy(phase = RecordingPhase.IDLE)
    }
}
