package io.elvero.enginesimulator.app

import kotlin.math.exp
import kotlin.math.sqrt

// Fallback values for the flame look inputs.
internal object StageFlameValues {
    // exp(-55 t) while the flame is visible; 0 under reduced motion.
    fun legacyImpulse(reduced: Boolean, time: Float, opacity: Float): Float =
        if (!reduced && opacity > 0f) exp(-time.toDouble() * 55.0).toFloat() else 0f

    // Seed of one jet; 0 when missing or not finite.
    fun legacySeed(seeds: FloatArray?, jet: Int): Float =
        seeds?.getOrNull(jet)?.takeIf { it.isFinite() } ?: 0f

    // Full calm under reduced motion.
    fun legacyCalm(reduced: Boolean): Float = if (reduced) 1f else 0f

    // Normalizes the xyz triple at `at` into out; straight up for a zero vector.
    fun unit(values: FloatArray, at: Int, out: FloatArray) {
        val x = values[at]
        val y = values[at + 1]
        val z = values[at + 2]
        // Squares are taken in Float, so (3, 0, 4) gives length 5 and out (0.6, 0, 0.8).
        val length = sqrt((x * x) + (y * y) + (z * z))
        // A NaN length fails this test and takes the fallback.
        if (length > 0f) {
            out[0] = x / length
            out[1] = y / length
            out[2] = z / length
        } else {
            // A zero vector falls back to +Y.
            out[0] = 0f
            out[1] = 1f
            out[2] = 0f
        }
    }
}
