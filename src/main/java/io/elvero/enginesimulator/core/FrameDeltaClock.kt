/*
 * Converts successive frame timestamps in nanoseconds into seconds elapsed.
 */
package io.elvero.enginesimulator.core

class FrameDeltaClock {
    private var previousNanos: Long? = null

    fun reset() {
        previousNanos = null
    }

    /**
     * The first sample after reset returns 0.0, and a timestamp not after the previous one returns
     * null but still becomes the new base. For example, a gap of 16,666,667 ns gives about 0.0167
     * seconds.
     */
    fun sample(frameTimeNanos: Long): Double? {
        val previous = previousNanos
        previousNanos = frameTimeNanos
        if (previous == null) return 0.0
        if (frameTimeNanos <= previous) return null
        return (frameTimeNanos - previous).toDouble() / 1_000_000_000.0
    }
}
