package io.elvero.enginesimulator.app

/**
 * The playback seam [CueBus] builds through. A `null` result means "no output".
 */
fun interface CueOutputFactory {
    /**
     * A null result leaves the cue silent until the graph reopens, because CueBus does not retry.
     */
    fun create(pcm: CuePcm): CueOutput?
}
