/*
 * Wraps a static-mode AudioTrack that holds one mono float PCM cue and replays it on request.
 * create, also exposed as FACTORY, builds a track whose buffer is sized to the sample array and
 * writes every sample once. It returns null if building, writing or initialization fails, and
 * releases a track that was built but failed. play pauses the track, rewinds the static buffer,
 * then starts it. stop pauses, and release frees the native track.
 */
package io.elvero.enginesimulator.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

class AudioTrackCueOutput private constructor(private val track: AudioTrack) : CueOutput {
    /**
     * Pausing first lets reloadStaticData move the playhead back to the start, so each call
     * replays the cue from its first sample. A failed reload or a state error returns false
     * instead of throwing.
     */
    override fun play(): Boolean = try {
        track.pause()
        if (track.reloadStaticData() != AudioTrack.SUCCESS) {
            false
        } else {
            track.play()
            true
        }
    } catch (_: IllegalStateException) {
        false
    }

    override fun stop() {
        try {
            track.pause()
        } catch (_: IllegalStateException) {
            return
        }
    }

    override fun release() {
        track.release()
    }

    companion object {
        val FACTORY = CueOutputFactory { pcm -> create(pcm) }

        fun create(pcm: CuePcm): CueOutput? {
            // Static mode needs the whole cue in one buffer, so the size is four bytes per float
            // sample; for example, 4,800 samples need 19,200 bytes.
            val bytes = pcm.samples.size * Float.SIZE_BYTES
            val track = try {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .setSampleRate(pcm.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(bytes)
                    .build()
            } catch (_: IllegalArgumentException) {
                return null
            } catch (_: UnsupportedOperationException) {
                return null
            }
            val loaded = track.write(
                pcm.samples,
                0,
                pcm.samples.size,
                AudioTrack.WRITE_BLOCKING,
            )
            // A short write, or a track that is not in the initialized state, counts as failure.
            return if (loaded == pcm.samples.size && track.state == AudioTrack.STATE_INITIALIZED) {
                AudioTrackCueOutput(track)
            } else {
                track.release()
                null
            }
        }
    }
}
