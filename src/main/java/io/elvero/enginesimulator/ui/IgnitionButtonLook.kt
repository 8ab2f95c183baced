package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.IgnitionMode
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDash

/** Pure look mapping for the ignition tumbler. */
object IgnitionButtonLook {
    /**
     * Half of the 36dp face size used by IgnitionButton.
     */
    val faceRadius: Double
        get() = 18.0

    /** The tumbler face fill. */
    fun face(mode: IgnitionMode): DTColor = when (mode) {
        // This when must cover every IgnitionMode, so a new mode needs a fill here and a glyph
        // colour below.
        IgnitionMode.OFF -> DTDash.Ignition.offBackground
        IgnitionMode.RUNNING -> DTDash.Ignition.onBackground
        IgnitionMode.CRANKING -> DTDash.Ignition.crankingBackground
    }

    /** The power-settings-new glyph colour. */
    fun glyph(mode: IgnitionMode): DTColor = when (mode) {
        IgnitionMode.OFF -> DT.Colors.benchCockpitText
        IgnitionMode.RUNNING -> DTDash.Ignition.onGlyph
        IgnitionMode.CRANKING -> DTDash.Ignition.crankingGlyph
    }

    /** The label colour: `captionOn` while running, else the muted cockpit text. */
    fun caption(running: Boolean): DTColor = if (running) DTDash.Ignition.captionOn else DT.Colors.benchCockpitMuted
}
