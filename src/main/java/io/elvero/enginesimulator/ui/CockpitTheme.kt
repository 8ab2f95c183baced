package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDriveTheme
import io.elvero.enginesimulator.design.DTDriveThemes
import io.elvero.enginesimulator.design.DTGradient
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.toComposeColor

/**
 * The per-drive-mode visual values: the structural panel/wipe surfaces plus the tach, needle,
 * digital readout and gauge colors with their optional glows.
 *
 * Every mode's theme is resolved once from its [DTDriveThemes] entry into Compose `Color`s. The glows
 * ([tachArcGlow] / [tachNeedleGlow]) carry a blur radius and a color and are null when the mode's
 * tokens define no shadow.
 */
data class CockpitTheme(
    // Structural drive-mode surfaces (from the shared token source):
    val panel: DTGradient.Linear,
    val controlsLine: Color,
    val settingsRow: Color,
    // Tach + digital chrome:
    val tachFace: Color,
    val tachArc: Color,
    val tachArcGlow: Glow?,
    val tachNum: Color,
    val tachLabel: Color,
    val tachNeedle: Color,
    val tachNeedleTail: Color,
    val tachNeedleGlow: Glow?,
    val digitalInk: Color,
    val throttleGauge: Color,
    val accent: Color,
    val wipe: DTColor,
) {
    companion object {
        /**
         * Built once when the companion initializes, with one entry per DriveModeId, so getValue
         * in of never throws. The when below is exhaustive, so a new mode won't compile until it
         * is given a theme.
         */
        private val themes: Map<DriveModeId, CockpitTheme> = DriveModeId.entries.associateWith { id ->
            from(
                when (id) {
                    DriveModeId.COMFORT -> DTDriveThemes.comfort
                    DriveModeId.SPORT -> DTDriveThemes.sport
                    DriveModeId.SPORT_PLUS -> DTDriveThemes.sportPlus
                    DriveModeId.CUSTOM -> DTDriveThemes.custom
                },
            )
        }

        /** The pre-resolved theme for a drive mode — a keyed map lookup. */
        fun of(mode: DriveModeId): CockpitTheme = themes.getValue(mode)

        /**
         * A missing shadow yields no glow. Otherwise the blur becomes a Float and the color a
         * Compose Color.
         */
        private fun glow(shadow: DTShadow?): Glow? = shadow?.let { Glow(it.blur.toFloat(), it.color.toComposeColor()) }

        /**
         * panel and wipe stay as token types, while every other color is converted to a Compose
         * Color here.
         */
        private fun from(t: DTDriveTheme): CockpitTheme = CockpitTheme(
            panel = t.panel,
            controlsLine = t.controlsLine.toComposeColor(),
            settingsRow = t.settingsRow.toComposeColor(),
            tachFace = t.tachFace.toComposeColor(),
            tachArc = t.tachArc.toComposeColor(),
            tachArcGlow = glow(t.tachArcGlow),
            tachNum = t.tachNum.toComposeColor(),
            tachLabel = t.tachLabel.toComposeColor(),
            tachNeedle = t.tachNeedle.toComposeColor(),
            tachNeedleTail = t.tachNeedleTail.toComposeColor(),
            tachNeedleGlow = glow(t.tachNeedleGlow),
            digitalInk = t.digitalInk.toComposeColor(),
            throttleGauge = t.throttleGauge.toComposeColor(),
            accent = t.accent.toComposeColor(),
            wipe = t.wipe,
        )

    }
}
