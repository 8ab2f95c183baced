package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color
import io.elvero.enginesimulator.cockpit.DriveModeId

/**
 * Radial glow around a drive-mode dot: an alpha profile over the distance in dp from the dot
 * center, reaching zero at [RADIUS_DP].
 */
object DriveModeDotGlow {
    /**
     * Must equal the last PROFILE distance so the normalized stops end at 1.0.
     */
    const val RADIUS_DP = 10.5f

    /** (distance in dp, alpha) points of the glow profile. */
    private val PROFILE: List<Pair<Float, Float>> = listOf(
        0f to 0.2934f,
        2.5f to 0.2193f,
        3.5f to 0.1657f,
        4.5f to 0.1139f,
        5.5f to 0.0712f,
        6.5f to 0.0403f,
        8.0f to 0.0143f,
        10.5f to 0f,
    )

    /** The profile with distances normalized to [RADIUS_DP]. */
    val stops: List<Pair<Float, Float>> = PROFILE.map { (offsetDp, alpha) ->
        offsetDp / RADIUS_DP to alpha
    }

    /** Alpha at a distance from the dot center, linearly interpolated between profile points. */
    fun alphaAt(distanceDp: Float): Float {
        // Negative distances clamp to the center alpha, 0.2934.
        val d = distanceDp.coerceAtLeast(0f)
        // Below the radius, 0 always has a point at or below d and 10.5 one above it, so neither
        // first nor last throws and span is positive.
        if (d >= RADIUS_DP) return 0f
        val after = PROFILE.first { it.first > d }
        val before = PROFILE.last { it.first <= d }
        val span = after.first - before.first
        // At d = 3 this gives 0.2193 + (0.1657 − 0.2193) × 0.5 = 0.1925.
        return before.second + (after.second - before.second) * (d - before.first) / span
    }

    /** Rows count down from the top: the last mode sits in row 0. */
    fun row(mode: DriveModeId): Int = DriveModeId.entries.size - 1 - mode.ordinal

    /**
     * For row 2, dot 8 and gap 4: 2 × 12 + 4 = 28.
     */
    fun centerYPx(mode: DriveModeId, dotPx: Int, gapPx: Int): Float =
        row(mode) * (dotPx + gapPx).toFloat() + dotPx / 2f

    /** Gradient stops for [accent], its alpha scaled by the profile. */
    fun colorStops(accent: Color): Array<Pair<Float, Color>> =
        stops.map { (offset, alpha) -> offset to accent.copy(alpha = accent.alpha * alpha) }.toTypedArray()
}
