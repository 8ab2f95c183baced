package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.design.DTDash
import kotlin.math.roundToLong

// Knob hint animation: after DELAY_MS the knob twists out to 12° and back
// over PLAY_SECONDS, eased both ways.
internal object KnobHint {
    val DELAY_MS = 1200.0.roundToLong()
    val PLAY_SECONDS = DTDash.Knob.HINT_PLAY

    // 12° at the timeline midpoint, 0 at both ends.
    fun angle(elapsed: Double): Double {
        // The negated comparison also returns 0 for a NaN elapsed, not only for negatives.
        if (!(elapsed > 0.0) || elapsed >= PLAY_SECONDS) return 0.0
        val half = PLAY_SECONDS / 2
        return if (elapsed < half) ModeFxTimeline.easeOut(elapsed / half) * DTDash.Knob.HINT_TURN_DEGREES
        else (1 - easeInOut((elapsed - half) / half)) * DTDash.Knob.HINT_TURN_DEGREES
    }

    // cubic-bezier(.42,0,.58,1) — bisection on the x-curve.
    fun easeInOut(x: Double): Double {
        if (x <= 0) return 0.0
        if (x >= 1) return 1.0
        var lo = 0.0
        var hi = 1.0
        // Forty halvings narrow t to about 9e-13, far below visible precision.
        repeat(40) {
            val mid = (lo + hi) / 2
            if (easeInOutBezier(mid, 0.42, 0.58) < x) lo = mid else hi = mid
        }
        // With control points 0 and 1, this evaluates the y-curve at the solved t.
        return easeInOutBezier((lo + hi) / 2, 0.00, 1.00)
    }

    private fun easeInOutBezier(t: Double, p1: Double, p2: Double): Double {
        val u = 1 - t
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t
    }
}
