package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDriveThemes
import io.elvero.enginesimulator.design.DTGradient
import io.elvero.enginesimulator.design.DTStop

/** Pure timeline math for the shift FX. All time-parameterised; no UI deps here. */
object ModeFxTimeline {

    /** Shift FX needle: within the sweep, the needle bulges up to the redline and back (240-degree dial,
     *  -120..120) in scaled time -- only the 0..1 fraction [elapsedMs] / [sweepMs] matters. The returned
     *  angle is the larger of the sweep bulge and [live], so the needle never drops below the real rpm. */
    fun needleDegrees(live: Double, redlineRpm: Double, scaleMax: Double, elapsedMs: Double, sweepMs: Int): Double {
        // Only the 0..1 fraction p matters; p is 0.5 at the middle of the sweep, where the bulge
        // peaks.
        val p = elapsedMs / sweepMs
        if (p < 0.0 || p >= 1.0) return live // outside the sweep -> live needle
        val e = sweepFraction(p)
        // Example: redline 7000 on an 8000 scale at peak (e = 1) gives -120 + 240 * 0.875 = 90
        // degrees. The clamp keeps the needle on the dial when the redline exceeds the scale.
        val bulge = -120.0 + 240.0 * (redlineRpm * e / scaleMax).coerceIn(0.0, 1.0)
        return maxOf(live, bulge)
    }

    /** Whether the i-th lamp of the chasing light is lit at [elapsedMs]. Lamp i lights at (i + 1) * 60 ms
     *  and stays lit: 2-flash modes run until 900 ms and go dark at 420-540 and 660-780 ms, other modes
     *  stay lit until 420 ms. Always off when [ModeFxSpec.chase] is false. */
    fun lampOverlayOn(index: Int, elapsedMs: Double, spec: ModeFxSpec): Boolean {
        if (!spec.chase) return false // only the chase modes run the lamp overlay
        val total = if (spec.flashes == 2) 900.0 else 420.0
        // Lamp 0 lights at 60 ms. In 420 ms modes, lamp 6 or higher never lights.
        if (elapsedMs < (index + 1) * 60.0 || elapsedMs >= total) return false
        return when (spec.flashes) {
            2 -> elapsedMs < 420.0 || (elapsedMs >= 540.0 && elapsedMs < 660.0) || elapsedMs >= 780.0 // dark @ 420-540 & 660-780
            else -> true // lit until the end of the FX
        }
    }

    /** Wipe-accent glide position in gradient coordinates:
     *  `null` outside the FX window, else `easeOut(p)*2.4 - 1.2` (off the left edge in -> off the right out). */
    fun wipeOffset(elapsedMs: Double, durationMs: Double = 300.0): Double? {
        if (elapsedMs < 0 || elapsedMs >= durationMs) return null
        return easeOut(elapsedMs / durationMs) * 2.4 - 1.2
    }

    /** Caution-mark blink alpha: on for the first half of each 0.34 s period (~3 Hz). */
    fun blinkAlpha(seconds: Double): Float =
        if (seconds - kotlin.math.floor(seconds / DTDriveThemes.BLINK_PERIOD) * DTDriveThemes.BLINK_PERIOD < 0.17) 1f else 0.12f

    /** The wipe-accent brush: linear gradient, transparent at 0.3 and 0.7, [color] at 0.5. */
    fun wipeGradient(color: DTColor): DTGradient.Linear = DTGradient.Linear(100.0, listOf(
        DTStop(color.copy(a = 0.0), 0.3), DTStop(color, 0.5), DTStop(color.copy(a = 0.0), 0.7),
    ))

    /** Ease-out: bisects CubicBezier(0,0,0.58,1) for x -> y. */
    fun easeOut(x: Double): Double {
        if (x <= 0) return 0.0
        if (x >= 1) return 1.0
        var lo = 0.0
        var hi = 1.0
        // Bisects the Bezier x(t) = 3(1-t)t²*0.58 + t³; 40 halvings pin t to within 2^-40.
        repeat(40) { val m = (lo + hi) / 2; val bx = 3 * (1 - m) * m * m * 0.58 + m * m * m; if (bx < x) lo = m else hi = m }
        val t = (lo + hi) / 2
        // Bezier y(t) with y control points 0 and 1 reduces to 3t² - 2t³.
        return 3 * t * t - 2 * t * t * t
    }

    /** The shift-FX needle-sweep shape in [0,1] -> [0,1]: u rises 0 -> 1 over the first half and falls
     *  back over the second, mapped through smoothstep u²(3 - 2u). */
    fun sweepFraction(t: Double): Double {
        // Example: t = 0.25 gives u = 0.5 and a result of 0.5; t = 0.5 gives the peak of 1.
        val u = if (t < 0.5) t / 0.5 else 1 - (t - 0.5) / 0.5
        return u * u * (3 - 2 * u)
    }
}
