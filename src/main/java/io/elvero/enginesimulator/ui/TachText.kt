package io.elvero.enginesimulator.ui

import android.graphics.Typeface
import android.os.Build

/**
 * Resolves the monospace [Typeface] for a numeric weight. From [WEIGHTED_TYPEFACE_MIN_SDK] the exact
 * weight is requested ([Typeface.create] with a numeric weight needs API 28+); below it the weight is
 * mapped to a style.
 */
internal object TachText {
    /**
     * Typeface.create(family, weight, italic) exists only from API 28.
     */
    const val WEIGHTED_TYPEFACE_MIN_SDK = 28

    /** Renders [weight] weight-specifically when the device can; else degrades to the style bucket. */
    fun typeface(weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= WEIGHTED_TYPEFACE_MIN_SDK) {
            // Upright only; the italic flag is always false.
            Typeface.create(
                Typeface.MONOSPACE,
                weight,
                false,
            )!!
        } else {
            // Weight 600 and above becomes BOLD, so 599 renders NORMAL and 600 BOLD.
            Typeface.create(Typeface.MONOSPACE, legacyStyle(weight))!!
        }

    /**
     * The fallback below [WEIGHTED_TYPEFACE_MIN_SDK]: maps a numeric weight to the coarse style
     * bucket. Pure and SDK-free so its boundary is unit-testable.
     */
    fun legacyStyle(weight: Int): Int = if (weight >= 600) Typeface.BOLD else Typeface.NORMAL
}
