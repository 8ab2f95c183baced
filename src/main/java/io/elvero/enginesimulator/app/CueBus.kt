package io.elvero.enginesimulator.app

/**
 * The [CueKind] playback seam: plays a cue only when the bus is armed, the graph is open and sound is not silenced.
 * A gated press is silent and queues nothing.
 *
 * Each cue's output is built lazily on its first allowed [play] and asked for at most once per graph; closing the
 * graph releases every built output. The bus starts silenced.
 */
class CueBus(
    private val source: CueSource = CueSource.NONE,
    private val outputs: CueOutputFactory = AudioTrackCueOutput.FACTORY,
) {
    private var armed = false
    private var graph = false
    private var graphRate = 0
    private val built = arrayOfNulls<CueOutput>(CueKind.entries.size)
    /**
     * Marks a cue whose build was attempted, so a failed build is not retried until the next
     * graphClosed.
     */
    private val asked = BooleanArray(CueKind.entries.size)
    /**
     * Stays silenced until graphOpened or setSilenced says otherwise.
     */
    private var silenced = true

    fun arm() {
        armed = true
    }

    fun graphOpened(
        silenced: Boolean,
        sampleRate: Int,
    ) {
        // Releases outputs built for the previous graph and clears asked, so cues rebuild at the
        // new sample rate.
        graphClosed()
        graph = true
        graphRate = sampleRate
        this.silenced = silenced
    }

    fun graphClosed() {
        for (i in built.indices) {
            built[i]?.release()
            built[i] = null
            asked[i] = false
        }
        graph = false
    }

    fun setSilenced(silenced: Boolean) {
        // On mute, stop any playing cue instead of letting it finish.
        if (silenced && !this.silenced) built.forEach { it?.stop() }
        this.silenced = silenced
    }

    /** Plays [kind] iff armed, graph-open and sound-on; returns whether it did (a gated press builds no track). */
    fun play(kind: CueKind): Boolean {
        if (!armed || !graph || silenced) return false
        val output = built[kind.ordinal] ?: build(kind) ?: return false
        return output.play()
    }

    private fun build(kind: CueKind): CueOutput? {
        if (asked[kind.ordinal]) return null
        asked[kind.ordinal] = true
        // Empty samples or a non-positive rate count as no cue. The attempt is still spent.
        val pcm = source.render(kind, graphRate)?.takeIf { it.samples.isNotEmpty() && it.sampleRate > 0 } ?: return null
        val output = outputs.create(pcm) ?: return null
        built[kind.ordinal] = output
        return output
    }
}
