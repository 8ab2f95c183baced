/*
 * Holds the colors for studio toolbar chips in two fixed palettes, LIGHT and DARK, plus shared
 * constants for disabled opacity, border width, pressed-state colors and a drop shadow. of() picks
 * a palette from a theme, and callers combine it with the shared companion values.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.persistence.StudioTheme

/**
 * Glass-chip studio toolbar/button look: frosted surface, hairline border and
 * soft shadow per theme palette.
 */
internal data class StudioToolLook(
    val ink: DTColor,
    val surface: DTColor,
    val border: DTColor,
    val selected: DTColor,
    val active: DTColor,
) {
    companion object {
        const val DISABLED_OPACITY = 0.45
        const val BORDER = 1.0
        /**
         * The pressed colors and the shadow are shared by both palettes; only the five constructor
         * colors differ between LIGHT and DARK.
         */
        val pressedInk: DTColor = cssRgba(255, 255, 255, 0.97)
        val pressedBorder: DTColor = cssRgba(255, 255, 255, 0.28)
        val pressedActive: DTColor = cssRgba(40, 63, 52, 0.88)
        val shadow: DTColor = cssRgba(25, 41, 33, 0.06)
        const val SHADOW_BLUR = 8.0
        const val SHADOW_Y = 2.0
        val LIGHT: StudioToolLook = StudioToolLook(
            ink = DTColor(0x33413A), // rgb(51,65,58)
            surface = cssRgba(247, 248, 242, 0.58),
            border = cssRgba(255, 255, 255, 0.52),
            selected = cssRgba(40, 63, 52, 0.76),
            active = cssRgba(200, 210, 198, 0.8),
        )

        val DARK: StudioToolLook = StudioToolLook(
            ink = DTColor(0xEEF4F6),
            surface = cssRgba(22, 34, 44, 0.62),
            border = cssRgba(221, 239, 248, 0.22),
            selected = cssRgba(167, 210, 221, 0.24),
            active = cssRgba(64, 89, 101, 0.82),
        )

        /**
         * Only a non-null theme whose dark flag is true gets DARK; a null theme falls back to
         * LIGHT.
         */
        fun of(theme: StudioTheme?): StudioToolLook = if (theme?.dark == true) DARK else LIGHT
    }
}
