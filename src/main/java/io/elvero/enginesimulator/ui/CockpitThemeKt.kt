package io.elvero.enginesimulator.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.design.toComposeColorStops
import io.elvero.enginesimulator.design.toComposeEndpoints

/**
 * The per-drive-mode visual theme consumed by the structural drive-mode components. Defaults to the
 * Comfort theme when nothing is provided.
 */
val LocalCockpitTheme: ProvidableCompositionLocal<CockpitTheme> = staticCompositionLocalOf { CockpitTheme.of(DriveModeId.COMFORT) }

/**
 * The drive-mode panel fill for the controls line's area of [size], minus the [borderTop] divider
 * band: the mode's `panel` gradient laid out in a size.width × (size.height − [borderTop]) window
 * and shifted down by [borderTop].
 */
fun CockpitTheme.controlsPanel(size: Size, borderTop: Float): PanelFill {
    // Clamped at zero so a borderTop taller than size gives an empty window, not a negative one.
    val (start, end) = panel.toComposeEndpoints(Size(size.width, (size.height - borderTop).coerceAtLeast(0f)))
    // E.g. 400×120 with borderTop 2 lays out in 400×118, then shifts both endpoints down 2.
    return PanelFill(panel.toComposeColorStops().toList(), start + Offset(0f, borderTop), end + Offset(0f, borderTop))
}
