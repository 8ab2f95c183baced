package io.elvero.enginesimulator.input

/**
 * A touchable rectangle registered for a [TouchTarget].
 *
 * [frame] is the rectangle presses hit-test against; [space] is the measured rectangle of the
 * element when a separate hit rectangle was given, and null means the two coincide.
 */
data class TouchRegion(
    val target: TouchTarget,
    val frame: RectDp,
    val space: RectDp? = null,
    val disabled: Boolean = false,
    val inactive: Boolean = false,
    val haptic: HapticAction? = HapticAction.TAP,
) {
    /** True when the region is either [disabled] or [inactive]. */
    val blocked: Boolean get() = disabled || inactive

    /** Origin of [space], or of [frame] when there is no separate [space]. */
    val origin: PointDp get() = PointDp((space ?: frame).x, (space ?: frame).y)
}
