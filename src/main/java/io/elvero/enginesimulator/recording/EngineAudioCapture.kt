/*
 * Encodes engine PCM from EnginePcmTap into AAC inside an MP4 file on one worker thread, started
 * as soon as the object is built. The loop alternates feeding input buffers with draining output
 * into the muxer until the codec signals end-of-stream. finish, end and cancel set the volatile
 * ending flag, after which the next empty read is queued as end-of-stream. finish waits for the
 * file, and onFailure runs on any exception before it is rethrown.
 */
package io.elvero.enginesimulator.recording

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class EngineAudioCapture(private val file: File, rate: Int, onFailure: () -> Unit) {
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var ending = false
    /**
     * Submitted in the initializer, so capture begins at construction.
     */
    private val result = worker.submit<File> {
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var started = false
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start(); muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val pcm = ShortArray(2048); val info = MediaCodec.BufferInfo(); var inputDone = false; var outputDone = false
            var track = -1; var frames = 0L; var endAt = Long.MAX_VALUE
            while (!outputDone) {
                if (Thread.currentThread().isInterrupted) error("capture cancelled")
                // Once ending is requested, the encoder gets 10 s to drain.
                if (ending && endAt == Long.MAX_VALUE) endAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
                // If the drain runs past the deadline, the error goes through the catch below.
                if (System.nanoTime() >= endAt) error("audio encoder did not finish")
                if (!inputDone) codec.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { index ->
                    val input = requireNotNull(codec.getInputBuffer(index)).order(ByteOrder.LITTLE_ENDIAN); check(input.capacity() >= 4096)
                    val read = EnginePcmTap.read(pcm); if (read < 0) error("engine output changed or capture queue overflowed")
                    input.clear(); input.asShortBuffer().put(pcm, 0, read); val fin = ending && read == 0
                    // Timestamp in microseconds: at rate 48000, 48000 frames gives 1_000_000.
                    codec.queueInputBuffer(index, 0, read * 2, frames * 1_000_000 / rate, if (fin) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    // Stereo: two samples per frame.
                    frames += read / 2L
                    // Nothing to read yet, so wait briefly instead of spinning.
                    if (read == 0 && !fin) Thread.sleep(10)
                    inputDone = fin
                }
                while (true) {
                    val index = codec.dequeueOutputBuffer(info, 10_000)
                    // The muxer track can only be added once the codec reports its format, and the
                    // muxer starts once.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { check(!started); track = muxer.addTrack(codec.outputFormat); muxer.start(); started = true; continue }
                    if (index < 0) break
                    val buffer = requireNotNull(codec.getOutputBuffer(index))
                    // Codec config buffers are skipped because the added track format carries that
                    // data.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) { check(started); buffer.position(info.offset); buffer.limit(info.offset + info.size); muxer.writeSampleData(track, buffer, info) }
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0; codec.releaseOutputBuffer(index, false); if (outputDone) break
                }
            }
            // started is cleared after stop so the finally block does not stop the muxer twice.
            if (frames <= 0 || !started) error("no engine audio captured"); muxer.stop(); started = false; return@submit file
        } catch (e: Exception) { onFailure(); throw e } finally {
            codec?.runCatching { stop() }; codec?.runCatching { release() }; if (started) muxer?.runCatching { stop() }; muxer?.release()
        }
    }
    fun finish(): File {
        ending = true
        // Waits 12 s, longer than the 10 s drain limit; shutdownNow interrupts the worker, so an
        // unfinished loop throws.
        return try { result.get(12, TimeUnit.SECONDS)!! } finally { worker.shutdownNow() }
    }
    fun end() { ending = true }
    /**
     * The interrupt makes the loop raise "capture cancelled" and call onFailure.
     */
    fun cancel() { ending = true; worker.shutdownNow() }
}
