package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDash
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Geometry and colors of the drive-mode knob: detent angles and positions, body shading and the
 * dot glow profile.
 */
object DriveModeKnobLook {
    /** Knob angle in degrees for [mode]. */
    fun angle(mode: DriveModeId): Double = DTDash.Knob.angles[mode.ordinal]
    /**
     * Exhaustive with no else branch, so each DriveModeId needs a color here.
     */
    fun color(mode: DriveModeId): DTColor = when (mode) {
        DriveModeId.COMFORT -> DTDash.Knob.modeComfort
        DriveModeId.SPORT -> DTDash.Knob.modeSport
        DriveModeId.SPORT_PLUS -> DTDash.Knob.modeSportPlus
        DriveModeId.CUSTOM -> DTDash.Knob.modeCustom
    }
    const val CENTER = 22.0
    /** Knob body box: 32 units wide, starting at 6. */
    private const val BODY_BOX = 32.0
    /**
     * 22 − 16 = 6. Half of BODY_BOX on each side keeps the box, 6 to 38, centered on CENTER.
     */
    private const val BODY_LEFT = CENTER - 16.0
    val bodyShadeCenter: Pair<Double, Double>
        get() = DTDash.Knob.bodyShadeCenter.let { (fx, fy) ->
            BODY_LEFT + fx * BODY_BOX to BODY_LEFT + fy * BODY_BOX
        }
    /**
     * Three quarters of 32, giving 24.
     */
    val bodyShadeRadius: Double get() = BODY_BOX * 0.75
    val dotGlowRadius: Double get() = 9.3

    /** Glow alpha at 13 evenly spaced stops across [dotGlowRadius], ending at zero. */
    val dotGlowStops: List<Pair<Double, Double>> by lazy {
        (0..12).map { i ->
            val offset = i / 12.0
            // The last stop is forced to zero. The blurred disc is still positive at 9.3, so
            // computing it would leave a visible edge.
            offset to
                if (i == 12) 0.0 else {
                    dotGlowAlpha(offset * dotGlowRadius)
                }
        }
    }

    /**
     * A disc of radius 1.8 blurred by a Gaussian with σ = 2.5, evaluated at [distance] from its
     * center; Simpson's rule over 64 steps.
     */
    fun dotGlowAlpha(distance: Double): Double {
        var sum = 0.0
        for (i in 0..64) {
            // Step 0.028125 × 64 = 1.8, the disc radius.
            val r = i * 0.028125
            // Simpson weights 1, 4, 2, …, 4, 1 need an even interval count, here 64.
            val weight = if (i == 0 || i == 64) 1.0 else if (i % 2 == 1) 4.0 else 2.0
            // 12.5 = 2σ² and 6.25 = σ² for σ = 2.5.
            sum += exp(-(distance * distance + r * r) / 12.5) * besselI0(distance * r / 6.25) * r * weight
        }
        // The angular integral gives 2π·I₀, which cancels the 2π in 1/(2πσ²) and leaves only the
        // division by σ².
        return sum * 0.028125 / 3.0 / 6.25
    }

    /** Modified Bessel function I₀ from its power series. */
    private fun besselI0(x: Double): Double {
        val quarterSquare = x * x / 4.0
        var term = 1.0
        var sum = 1.0
        for (k in 1 until 26) {
            // Each term is the previous one times (x²/4)/k², which builds (x²/4)^k / (k!)².
            term *= quarterSquare / (k * k)
            sum += term
            // Stops once a term is below double precision relative to the sum; otherwise it stops
            // after 25 terms.
            if (term < 1e-16 * sum) break
        }
        return sum
    }

    /** Detent on the bezel circle: x = cx + r·sin(θ), y = cy − r·cos(θ), r = 19.6, rounded to 2 decimals. */
    fun detent(mode: DriveModeId): Pair<Double, Double> {
        // 0° gives (22, 2.4), the top, and 90° gives (41.6, 22). With y growing downward, angles
        // turn clockwise.
        val rad = Math.toRadians(angle(mode))
        return fixed(CENTER + DTDash.Knob.DETENT_RADIUS * sin(rad)) to fixed(CENTER - DTDash.Knob.DETENT_RADIUS * cos(rad))
    }

    /** The selected dot takes its mode's color; the others the off color. */
    fun dotFill(dot: DriveModeId, selected: DriveModeId): DTColor =
        if (dot == selected) color(dot) else DTDash.Knob.dotOff

    /**
     * For example, 13.456 becomes 13.46.
     */
    private fun fixed(value: Double): Double = (value * 100).roundToLong() / 100.0
}
