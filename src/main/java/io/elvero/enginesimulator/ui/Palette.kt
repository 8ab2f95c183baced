/*
 * Exposes the cockpit panel colours as Compose colours, converted once from design-token colours
 * when the object is first used.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color

import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor

/**
 * The cockpit panel colours.
 */
internal object Palette {
    val paper = DT.Colors.benchPaper.toComposeColor()
    /**
     * The only colour here not taken from the design tokens, so changing the tokens leaves it
     * unchanged.
     */
    val paperSide = Color(0xFFE2E4DE)
    val ink = DT.Colors.benchInk.toComposeColor()
    val mutedInk = DT.Colors.benchMuted.toComposeColor()
    val cockpitText = DT.Colors.benchCockpitText.toComposeColor()
    val cockpitMuted = DT.Colors.benchCockpitMuted.toComposeColor()
}
