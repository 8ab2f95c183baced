/*
 * Wraps another muxer factory so that each muxer it creates rewrites the timestamps of video
 * samples through its own ShareFrameClock and passes every other call straight to the wrapped
 * muxer. By default the wrapped factory is an in-app MP4 muxer that tries for streamable output
 * and reserves 512 * 1024 = 524288 bytes of free space after the file type box.
 */
package io.elvero.enginesimulator.recording

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.transformer.InAppMp4Muxer
import com.google.common.collect.ImmutableList
import java.nio.ByteBuffer

class ShareMuxerFactory(
    private val factory: Muxer.Factory = InAppMp4Muxer.Factory()
        .setAttemptStreamableOutputEnabled(true)
        .setFreeSpaceAfterFileTypeBoxBytes(512 * 1024)
) : Muxer.Factory {
    override fun create(path: String): Muxer {
        val muxer = factory.create(path)
        val clock = ShareFrameClock()
        // Stays -1 until a track with a video MIME type is added; if several video tracks are
        // added, only the last one is retimed.
        var videoId = -1
        // Video samples get their timestamps from the frame clock; other tracks pass through unchanged.
        return object : Muxer by muxer {
            override fun addTrack(format: Format): Int {
                val id = muxer.addTrack(format)
                if (MimeTypes.isVideo(format.sampleMimeType)) videoId = id
                return id
            }

            override fun writeSampleData(trackId: Int, data: ByteBuffer, info: BufferInfo) {
                if (trackId != videoId) return muxer.writeSampleData(trackId, data, info)
                // Empty samples (size 0) do not advance the clock and are stamped with clock.endUs
                // instead.
                val timeUs = if (info.size > 0) clock.sample(info.presentationTimeUs) else clock.endUs
                // Only the time changes; size and flags are copied from the incoming info.
                muxer.writeSampleData(trackId, data, BufferInfo(timeUs, info.size, info.flags))
            }
        }
    }

    /**
     * Forwards to the wrapped factory so the wrapper accepts exactly the same sample types.
     */
    override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
        factory.getSupportedSampleMimeTypes(trackType)
}
