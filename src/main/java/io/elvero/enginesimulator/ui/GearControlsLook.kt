/*
 * Turns design-token values into drawing inputs: a Compose cubic Bézier easing and an sRGB colour
 * blend.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTEasing

fun DTEasing.toComposeEasing(): Easing =
    CubicBezierEasing(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat())

fun mixSrgb(from: DTColor, to: DTColor, t: Float): DTColor {
    if (t <= 0f) return from
    if (t >= 1f) return to
    val fraction = t.toDouble()
    // Going from red at alpha 1 to blue at alpha 0 with t 0.5 gives alpha 0.5 and r = (1 - 0.5) /
    // 0.5 = 1, so the result stays red instead of turning purple.
    val outputAlpha = from.a + (to.a - from.a) * fraction
    if (outputAlpha <= 0) return DTColor(0.0, 0.0, 0.0, 0.0)

    // Mixes premultiplied channels, then divides by the mixed alpha.
    fun channel(left: Double, right: Double): Double =
        (left * from.a + (right * to.a - left * from.a) * fraction) / outputAlpha

    return DTColor(
        channel(from.r, to.r),
        channel(from.g, to.g),
        channel(from.b, to.b),
        outputAlpha,
    )
}
