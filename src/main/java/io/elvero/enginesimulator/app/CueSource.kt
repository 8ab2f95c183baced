package io.elvero.enginesimulator.app

/**
 * Turns a [CueKind] into PCM at a given sample rate, or `null` for none.
 */
fun interface CueSource {
    /**
     * CueBus calls this at most once per cue per opened graph. A null result or empty samples
     * leave that cue silent for the whole graph.
     */
    fun render(
        kind: CueKind,
        sampleRate: Int,
    ): CuePcm?

    companion object {
        /** A source that renders nothing, so every cue is silent. */
        val NONE: CueSource = CueSource { _, _ -> null }

        /**
         * A source backed by the core renderer [pcm], called with the cue's native id, the sample rate and
         * [bankSeed]; a `null` result renders nothing.
         */
        fun core(
            bankSeed: Int,
            pcm: (cueId: Int, sampleRate: Double, seed: Int) -> FloatArray?,
        ): CueSource =
            CueSource { kind, sampleRate ->
                pcm(kind.native, sampleRate.toDouble(), bankSeed)?.let { CuePcm(it, sampleRate) }
            }
    }
}
