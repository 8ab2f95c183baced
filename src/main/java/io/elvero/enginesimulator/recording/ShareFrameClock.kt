package io.elvero.enginesimulator.recording

import kotlin.math.abs

class ShareFrameClock {
    private var frames = 0L
    /**
     * 45 frames give 1_500_000 µs.
     */
    val endUs get() = frames * 1_000_000L / 30L

    fun sample(timestampUs: Long): Long {
        val expected = endUs
        // Each frame must land within 1 ms of its slot on a fixed 30 fps timeline.
        check(timestampUs in 0..300_000_000L && abs(timestampUs - expected) <= 1_000) { "video frame missing: timestamp=$timestampUs expected=$expected" }
        frames++
        return expected
    }
}
