package io.elvero.enginesimulator.app

/**
 * The default methods report not busy, no sample rate and no mismatch.
 */
interface AudioOutputGateway {
    fun available(): Boolean
    /**
     * Returns the handle that the other methods take as audio.
     */
    fun open(session: Long, bankSeed: Int, processorSeed: Int, silenced: Boolean): Long
    fun destroy(audio: Long)

    /** Collects progress from the native audio output. */
    fun collect(audio: Long): Boolean

    /** Whether the native output asks to be restarted. */
    fun needsRestart(audio: Long): Boolean

    /** Submit one complete PCM snapshot for the session. */
    fun publish(audio: Long, session: Long, flags: EngineAudioFlags, wallMs: Double): Boolean
    fun immediate(audio: Long, session: Long, flags: EngineAudioFlags): Boolean

    fun cancel(audio: Long): Boolean

    fun renderedFrames(audio: Long): Long

    /** True while the output's IO is busy. */
    fun ioBusy(): Boolean = false

    /** The output device's sample rate, or 0 when unavailable. */
    fun sampleRate(audio: Long): Int = 0

    /** Whether the open output's rate does not match the one required by [session]. */
    fun rateMismatch(audio: Long, session: Long): Boolean = false
}
