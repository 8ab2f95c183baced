/*
 * Converts a recorded media file into a 1080x1920, 30 fps H.264/AAC MP4, then checks the written
 * file before returning it. export reads the input duration, writes a one-pixel black PNG beside
 * the output, and builds a Media3 composition of two sequences: that PNG as an image lasting the
 * duration, and the input clipped to the same length, with the image layer drawn transparent. The
 * Transformer runs on the main thread inside a cancellable coroutine while a handler polls its
 * progress every 250 ms. validate then re-reads the output on the IO dispatcher; the PNG is
 * deleted in every case, and the output is deleted unless validation passed.
 */
package io.elvero.enginesimulator.recording

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.Size
import androidx.media3.effect.Presentation
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ShareVideoExporter(private val context: Context) {

    /**
     * Reports 0–95 while transcoding (progress 50 becomes 50*95/100 = 47) and 100 only after
     * validation succeeds; throws if the export, validation or metadata reads fail.
     */
    suspend fun export(input: File, output: File, onProgress: (Int) -> Unit = {}): File {
        // The finally block deletes output on failure, so a file that already exists there would
        // otherwise be destroyed by a failed export.
        check(!output.exists()) { "output already exists" }
        // A random name keeps concurrent exports into the same directory from sharing a PNG.
        val clock = File(output.parentFile, "clock-${UUID.randomUUID()}.png")
        // Stays false until validation passes, so any exception or cancellation before that
        // removes the partial output.
        var keep = false
        try {
            val duration = withContext(Dispatchers.IO) {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(input.path)
                        // Duration is in milliseconds and is capped at 299_500 (for example,
                        // 312_000 becomes 299_500), which leaves margin under validate's 300_000
                        // ms and 300_000_000 µs limits; missing metadata throws
                        // IllegalArgumentException.
                        requireNotNull(extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .toLong()
                            .coerceAtMost(299_500L)
                    } finally {
                        release()
                    }
                }
            }
            // A zero duration would give an empty image item and an empty clip.
            require(duration > 0)
            withContext(Dispatchers.IO) {
                // The 1x1 bitmap is later scaled up by the presentation effect; a failed PNG
                // compress throws via check.
                val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                try {
                    bitmap.eraseColor(Color.BLACK)
                    FileOutputStream(clock).use {
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            // Transformer is built, started, polled and cancelled on the main looper, and its
            // listener callbacks arrive there; immediate skips a redispatch when already on main.
            withContext(Dispatchers.Main.immediate) {
                // Scale-to-fit keeps the whole input frame inside 1080x1920, preserving aspect
                // ratio, instead of cropping it.
                val presentation = Presentation.createForWidthAndHeight(
                    1080,
                    1920,
                    Presentation.LAYOUT_SCALE_TO_FIT,
                )
                // Supplies a 30 fps image layer lasting exactly duration ms alongside the input.
                val clockItem = EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(clock.toURI().toString())
                        .setImageDurationMs(duration)
                        .build(),
                )
                    .setFrameRate(30)
                    .setEffects(Effects(emptyList(), listOf(presentation)))
                    .build()
                // Resamples audio to 48 kHz, the rate validate requires.
                val sonic = SonicAudioProcessor()
                sonic.setOutputSampleRateHz(48_000)
                // Clipping to the same duration makes both sequences end together.
                val engineItem = EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(input.toURI().toString())
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setEndPositionMs(duration)
                                .build(),
                        )
                        .build(),
                )
                    .setFrameRate(30)
                    .setEffects(Effects(listOf(sonic), listOf(presentation)))
                    .build()
                // Sequence order sets the compositor input ids: the clock is input 0 and the input
                // file is input 1.
                val composition = Composition.Builder(
                    EditedMediaItemSequence.withVideoFrom(listOf(clockItem)),
                    EditedMediaItemSequence.withAudioAndVideoFrom(listOf(engineItem)),
                )
                    .setVideoCompositorSettings(object : VideoCompositorSettings {
                        // Output size is fixed regardless of the input sizes.
                        override fun getOutputSize(inputSizes: List<Size>): Size =
                            Size(1080, 1920)
                        // Input 0 (the clock sequence) is drawn fully transparent.
                        override fun getOverlaySettings(
                            inputId: Int,
                            presentationTimeUs: Long,
                        ): OverlaySettings = StaticOverlaySettings.Builder()
                            .setAlphaScale(if (inputId == 0) 0f else 1f)
                            .build()
                    })
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build()
                // With fallback off, an encoder that cannot meet these settings errors instead of
                // using others. No B-frames keeps samples in presentation order, which validate's
                // frame-to-frame timestamp check relies on.
                val factory = DefaultEncoderFactory.Builder(context.applicationContext)
                    .setEnableFallback(false)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(4_000_000)
                            .setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                            .setiFrameIntervalSeconds(2f)
                            .setMaxBFrames(0)
                            .build(),
                    )
                    .setRequestedAudioEncoderSettings(
                        AudioEncoderSettings.Builder()
                            .setBitrate(128_000)
                            .setProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                            .build(),
                    )
                    .build()
                // Suspends until a listener callback, a start failure or cancellation ends it;
                // every resume is guarded by isActive so only the first one counts.
                suspendCancellableCoroutine<Unit> { cont ->
                    val handler = Handler(Looper.getMainLooper())
                    // Both are lateinit because the listener and poll refer to them before they
                    // are assigned.
                    lateinit var poll: Runnable
                    lateinit var transformer: Transformer
                    transformer = Transformer.Builder(context.applicationContext)
                        .setVideoMimeType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        .setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
                        .setPortraitEncodingEnabled(true)
                        .setEncoderFactory(factory)
                        .setMuxerFactory(ShareMuxerFactory())
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                handler.removeCallbacks(poll)
                                if (cont.isActive) cont.resume(Unit)
                            }
                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                handler.removeCallbacks(poll)
                                if (cont.isActive) cont.resumeWithException(exportException)
                            }
                        })
                        .build()
                    val progress = ProgressHolder()
                    // Reschedules itself every 250 ms only while the continuation is active; the
                    // listener callbacks also remove it.
                    poll = Runnable {
                        if (cont.isActive) {
                            if (transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE) {
                                onProgress(progress.progress * 95 / 100)
                            }
                            handler.postDelayed(poll, 250)
                        }
                    }
                    // The cancellation handler can run on any thread, so the cancel is posted to
                    // the main looper where the Transformer lives.
                    cont.invokeOnCancellation {
                        handler.post {
                            handler.removeCallbacks(poll)
                            transformer.cancel()
                        }
                    }
                    // start can throw synchronously, which is turned into a resumed exception
                    // instead of leaving the coroutine suspended.
                    try {
                        transformer.start(composition, output.path)
                        handler.post(poll)
                    } catch (t: Exception) {
                        handler.removeCallbacks(poll)
                        if (cont.isActive) cont.resumeWithException(t)
                    }
                }
            }
            // Extractor and retriever reads block, so validation runs on IO.
            withContext(Dispatchers.IO) { validate(output) }
            keep = true
            withContext(Dispatchers.Main.immediate) { onProgress(100) }
            return output
        } finally {
            // Runs on success, failure and cancellation alike.
            clock.delete()
            if (!keep) output.delete()
        }
    }

    /**
     * Throws on the first failed check: a missing AVC or AAC track makes first throw
     * NoSuchElementException; then it checks 1080x1920 video, 48 kHz stereo audio, strict 30 fps
     * spacing and a duration up to 300 s.
     */
    private suspend fun validate(output: File) {
        // 268_435_456 bytes is 256 MiB; an empty file fails too.
        check(output.length() in 1L..268_435_456L) { "invalid output size" }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(output.path)
            val video = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_AVC
            }
            val audio = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC
            }
            val videoFormat = extractor.getTrackFormat(video)
            check(
                videoFormat.getInteger(MediaFormat.KEY_WIDTH) == 1080 &&
                    videoFormat.getInteger(MediaFormat.KEY_HEIGHT) == 1920
            )
            val audioFormat = extractor.getTrackFormat(audio)
            check(
                audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 48_000 &&
                    audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2
            )
            extractor.selectTrack(video)
            var actualFrames = 0
            var previousPts = -1L
            // sampleTime becomes -1 after the last sample of the selected track.
            while (extractor.sampleTime >= 0) {
                // Up to about 9_000 frames are read, so cancellation is checked on each.
                currentCoroutineContext().ensureActive()
                val pts = extractor.sampleTime
                if (previousPts < 0) {
                    // The first frame must start within 1 ms of zero.
                    check(pts in 0L..1_000L)
                }
                else {
                    // Consecutive frames must be spaced at 30 fps.
                    val delta = pts - previousPts
                    // One frame at 30 fps is 1_000_000 / 30 ≈ 33_333.3 µs, so 33_332 to 33_334
                    // allows rounding; a dropped frame gives a delta near 66_667 and fails.
                    if (delta !in 33_332L..33_334L) {
                        throw IllegalStateException(
                            "non-30fps output frame=$actualFrames pts=$pts previous=$previousPts " +
                                "bytes=${extractor.sampleSize}",
                        )
                    }
                }
                // Every frame must fall before 300 s.
                check(pts < 300_000_000L)
                actualFrames += 1
                extractor.advance()
                previousPts = pts
            }
            check(actualFrames > 0)
        } finally {
            extractor.release()
        }
        // The container's own duration is checked as well as the sample timestamps.
        MediaMetadataRetriever().run {
            try {
                setDataSource(output.path)
                val duration = requireNotNull(extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .toLong()
                check(duration in 1L..300_000L)
            } finally {
                release()
            }
        }
    }
}
