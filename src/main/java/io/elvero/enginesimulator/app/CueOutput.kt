package io.elvero.enginesimulator.app

/**
 * The playback handle [CueBus] caches per [CueKind].
 */
interface CueOutput {
    /** Starts the clip; returns whether it played. */
    fun play(): Boolean

    /** Silences the clip without waiting for its tail. */
    fun stop()

    /** Frees the output. */
    fun release()
}
