package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Glow geometry for the tachometer: the Gaussian band profile, its
 * approximation by stacked [Layer]s, and the blur-mask radius.
 */
internal object TachGlow {

    /** The limiter glow, taken from the design's tach limiter drop shadow. */
    val limiter: Glow = DT.Shadows.tachLimiterTachRedDropShadow.single()
        .let { Glow(it.blur.toFloat(), it.color.toComposeColor()) }

    const val RED_WIDTH = 5f
    const val ARC_WIDTH = 4f
    const val NEEDLE_MEAN_WIDTH = 2.8f

    /** Inverted by [blurMaskRadius]: `sigma = radius * HWUI_SIGMA_SCALE + 0.5`. */
    const val HWUI_SIGMA_SCALE = 0.57735f

    /** The blur-mask radius that yields the blur [sigma]. */
    fun blurMaskRadius(sigma: Float): Float = (sigma - 0.5f) / HWUI_SIGMA_SCALE

    /** Lowest API level at which [usesBlurMask] holds. */
    const val BLUR_MASK_MIN_SDK = 28

    fun usesBlurMask(sdkInt: Int): Boolean = sdkInt >= BLUR_MASK_MIN_SDK

    /** One stacked glow stroke: reaching [extent] past the band at [alpha]. */
    data class Layer(val extent: Float, val alpha: Float)

    const val LAYER_COUNT = 12

    /**
     * Coverage, at distance [t] past its edge, of a band [width] wide blurred
     * by a Gaussian of [sigma].
     */
    fun bandProfile(t: Double, width: Double, sigma: Double): Double =
        phi(-t / sigma) - phi(-(t + width) / sigma)

    /**
     * Splits the [glow]'s falloff from a band [width] wide into [count] strokes
     * whose stacked alphas approximate the blurred band profile.
     */
    fun layers(glow: Glow, width: Float, count: Int = LAYER_COUNT): List<Layer> {
        val sigma = glow.radius.toDouble()
        val w = width.toDouble()
        val a = glow.color.alpha.toDouble()

        fun profile(t: Double): Double = a * bandProfile(t, w, sigma)

        val peak = profile(0.0)
        // Distances at which the profile falls to evenly spaced levels; the last one at half a step.
        val bounds = DoubleArray(count) { i ->
            val level = if (i < count - 1) (count - 1 - i) * peak / count else peak / (count * 2)
            // Beyond 12 sigma the profile is effectively zero, so the crossing lies inside this
            // range.
            invert(::profile, level, 12.0 * sigma)
        }
        val means = DoubleArray(count) { i ->
            (profile(if (i == 0) 0.0 else bounds[i - 1]) + profile(bounds[i])) / 2.0
        }
        // Outermost first, so each inner stroke's alpha accounts for those stacked beyond it.
        val alphas = FloatArray(count)
        var remaining = 1.0
        for (i in count - 1 downTo 0) {
            // The alpha is chosen so that, combined with the transparency left by the outer
            // strokes, the stack reaches means[i]. Capping at 254/255 keeps remaining above zero,
            // so the division never fails.
            alphas[i] = ((1.0 - (1.0 - means[i]) / remaining) * 255.0).roundToInt().coerceIn(1, 254) / 255f
            remaining *= 1.0 - alphas[i]
        }
        return List(count) { i -> Layer(bounds[i].toFloat(), alphas[i]) }
    }

    /** The stacked alpha of the [layers] reaching at least [t]. */
    fun compositeAlpha(layers: List<Layer>, t: Float): Double {
        var clear = 1.0
        for (layer in layers) {
            if (layer.extent >= t) clear *= 1.0 - layer.alpha
        }
        return 1.0 - clear
    }

    /** Bisects for where the decreasing [f] crosses [level] within 0..[hi0]. */
    private fun invert(f: (Double) -> Double, level: Double, hi0: Double): Double {
        var lo = 0.0
        var hi = hi0
        // 60 halvings shrink the range below double precision.
        repeat(60) {
            val mid = (lo + hi) / 2
            // Assumes f decreases: above the level, the crossing lies farther out.
            if (f(mid) > level) lo = mid else hi = mid
        }
        return (lo + hi) / 2
    }

    private fun phi(z: Double) = 0.5 * (1 + erf(z / sqrt(2.0)))

    private fun erf(xIn: Double): Double {
        // erf is odd, so it is evaluated on |x| and the sign restored.
        val sign = if (xIn < 0) -1.0 else 1.0
        val x = kotlin.math.abs(xIn)
        val t = 1.0 / (1 + 0.3275911 * x)
        val y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t -
            0.284496736) * t + 0.254829592) * t * kotlin.math.exp(-x * x)
        return sign * y
    }
}
