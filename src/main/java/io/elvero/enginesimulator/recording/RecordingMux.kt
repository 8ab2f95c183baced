/*
 * Merges one video file and one audio file into a single MPEG-4 file by copying compressed samples
 * without re-encoding. From the first input it selects the first track whose MIME type starts with
 * video/, and from the second the first starting with audio/. It registers both with the muxer,
 * then drains samples from the two extractors in timestamp order. Every exit path releases the
 * muxer and both extractors, and stops the muxer first if it had started.
 */
package io.elvero.enginesimulator.recording

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

object RecordingMux {
    @Throws(IOException::class)
    fun combine(video: File, audio: File, output: File) {
        val extractors = listOf(MediaExtractor(), MediaExtractor())
        val inputs = listOf(video, audio)
        // If the muxer cannot be created, the try/finally below is never reached, so the
        // extractors are released here.
        val muxer = try {
            MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (error: Throwable) {
            extractors.forEach(MediaExtractor::release)
            throw error
        }
        var started = false
        try {
            val sources = mutableListOf<Int>()
            extractors.forEachIndexed { index, extractor ->
                extractor.setDataSource(inputs[index].path)
                val prefix = if (index == 0) "video/" else "audio/"
                // first throws if an input has no matching track, and that failure goes through
                // the catch block below.
                val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true }
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                sources += muxer.addTrack(format)
            }
            muxer.start()
            started = true
            // Each sample must fit this 4 MiB direct buffer; an empty or failed read fails the
            // check below.
            val buffer = ByteBuffer.allocateDirect(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            val copied = intArrayOf(0, 0)
            while (true) {
                check(!Thread.currentThread().isInterrupted) { "recording finalization cancelled" }
                // Copy the earliest pending sample from either input so the output stays interleaved.
                var track: Int? = null
                extractors.indices.forEach { index ->
                    if (extractors[index].sampleTime >= 0 && (track == null || extractors[index].sampleTime < extractors[track!!].sampleTime)) track = index
                }
                val index = track ?: break
                val extractor = extractors[index]
                buffer.clear()
                val bytes = extractor.readSampleData(buffer, 0)
                check(bytes in 1..buffer.capacity()) { "invalid recorded sample" }
                info.set(0, bytes, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(sources[index], buffer, info)
                copied[index]++
                extractor.advance()
            }
            // Fails if either input gave no samples, so an output missing a track is never
            // finalized.
            check(copied[0] > 0 && copied[1] > 0) { "missing recorded track" }
            muxer.stop()
        } catch (error: Throwable) {
            // A started muxer must be stopped before release; failures here are ignored.
            if (started) runCatching { muxer.stop() }
            throw error
        } finally {
            muxer.release()
            extractors.forEach(MediaExtractor::release)
        }
    }
}
