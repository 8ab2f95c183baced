/*
 * Maps the turbo and dark-theme flags to one of four fixed chip palettes.
 */
package io.elvero.enginesimulator.ui

/** Engine chip colors (RGB) by engine kind and theme. */
object EngineChipColors {
    fun palette(turbo: Boolean, dark: Boolean): EngineChipPalette = when {
        // This combined case must come first, or a dark turbo chip would match the turbo-only
        // branch.
        turbo && dark -> EngineChipPalette(background = 0x4D2A12, foreground = 0xFFB07A)
        turbo -> EngineChipPalette(background = 0xFFF0E6, foreground = 0xC2410C)
        dark -> EngineChipPalette(background = 0x3A3A3C, foreground = 0xD1D6DB)
        else -> EngineChipPalette(background = 0xE5E8EB, foreground = 0x4E5968)
    }
}
