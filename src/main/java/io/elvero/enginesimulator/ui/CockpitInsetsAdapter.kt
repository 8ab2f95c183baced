/*
 * Must be called from composition, because it reads composition locals and
 * WindowInsets.safeDrawing; left and right are resolved against the current layout direction.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection

import io.elvero.enginesimulator.cockpit.CockpitInsetsDp

/**
 * Reads the safe-drawing insets of the running platform and converts them from pixels to dp.
 */
@Composable
fun currentCockpitInsets(): CockpitInsetsDp {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Dividing pixels by density gives dp: a 72 px top inset at density 3.0 becomes 24 dp, and
    // using Double keeps fractional dp.
    val d = density.density.toDouble()
    val safe = WindowInsets.safeDrawing
    return CockpitInsetsDp(
        top = safe.getTop(density) / d,
        bottom = safe.getBottom(density) / d,
        left = safe.getLeft(density, layoutDirection) / d,
        right = safe.getRight(density, layoutDirection) / d,
    )
}
