package io.elvero.enginesimulator.app

/**
 * Exactly 0 or 1 yields null, as do NaN and out-of-range values.
 */
object SeeThroughStyle {
    /**
     * Opacity of the copies of car parts, taken from the scene value. Null unless the
     * value lies strictly between 0 and 1.
     */
    fun opacityOf(scene: Double): Float? =
        scene.toFloat().takeIf { it > 0f && it < 1f }
}
