package io.elvero.enginesimulator.design

/**
 * The drive-mode theme presets: `comfort` is built from the shared dashboard tokens,
 * `sport`, `sportPlus` and `custom` carry their own literal palettes.
 */
object DTDriveThemes {
    /** Comfort preset, built from the shared dashboard tokens. */
    val comfort = DTDriveTheme(
        panel = DT.Gradients.dashBackground as DTGradient.Linear,
        controlsLine = DT.Colors.benchControlsBorderTopColor,
        settingsRow = DT.Colors.benchMenuBackground,
        tachFace = DT.Colors.tachFaceFill,
        tachArc = DT.Colors.tachArcStroke,
        tachArcGlow = null,
        tachNum = DT.Colors.tachNumFill,
        tachLabel = DT.Colors.tachDigitalUnitFill,
        tachNeedle = DT.Colors.tachNeedleFill,
        tachNeedleTail = DT.Colors.tachNeedleTailFill,
        tachNeedleGlow = null,
        digitalInk = DT.Colors.speedoDigitalFill,
        throttleGauge = DT.Colors.pedalDepthBackground,
        accent = DTColor(0xD9E2CF),
        // Rev-state wipe: white at 0.26 alpha.
        wipe = DTColor(0xFFFFFF, 0.26),
    )

    /** Sport preset. */
    val sport = DTDriveTheme(
        panel = DTGradient.Linear(
            155.0,
            listOf(DTStop(DTColor(0x3D2B14), 0.0), DTStop(DTColor(0x1B130A), 1.0)),
        ),
        controlsLine = DTColor(6177826),
        settingsRow = DTColor(1905931),
        tachFace = DTColor(1708553),
        tachArc = DTColor(15769658),
        tachArcGlow = DTShadow(0.0, 0.0, 4.0, 0.0, DTColor(15769658, 204)),
        tachNum = DTColor(16769720),
        tachLabel = DTColor(14263388),
        tachNeedle = DTColor(16751150),
        tachNeedleTail = DTColor(13793820),
        tachNeedleGlow = null,
        digitalInk = DTColor(16773590),
        throttleGauge = DTColor(16756794),
        accent = DTColor(16756794),
        wipe = DTColor(16756794, 0.5),
    )

    /** Sport+ preset, with arc and needle glows. */
    val sportPlus = DTDriveTheme(
        panel = DTGradient.Linear(
            155.0,
            listOf(DTStop(DTColor(0x3E121A), 0.0), DTStop(DTColor(0x15070A), 1.0)),
        ),
        controlsLine = DTColor(6496299),
        settingsRow = DTColor(1706252),
        tachFace = DTColor(1968398),
        tachArc = DTColor(16727370),
        tachArcGlow = DTShadow(0.0, 0.0, 6.0, 0.0, DTColor(16727370, 221)),
        tachNum = DTColor(0xFFFFFF),
        tachLabel = DTColor(16747154),
        tachNeedle = DTColor(0xFFFFFF),
        tachNeedleTail = DTColor(13224393),
        tachNeedleGlow = DTShadow(0.0, 0.0, 3.0, 0.0, DTColor(0xFFFFFF, 204)),
        digitalInk = DTColor(16770016),
        throttleGauge = DTColor(16727370),
        accent = DTColor(16727370),
        wipe = DTColor(16727370, 0.55),
    )

    /** Custom preset. */
    val custom = DTDriveTheme(
        panel = DTGradient.Linear(
            155.0,
            listOf(DTStop(DTColor(0x1D2A3D), 0.0), DTStop(DTColor(0x0E1520), 1.0)),
        ),
        controlsLine = DTColor(2966112),
        settingsRow = DTColor(923171),
        tachFace = DTColor(725532),
        tachArc = DTColor(7314943),
        tachArcGlow = DTShadow(0.0, 0.0, 4.0, 0.0, DTColor(7314943, 204)),
        tachNum = DTColor(14083327),
        tachLabel = DTColor(9414872),
        tachNeedle = DTColor(10273023),
        tachNeedleTail = DTColor(7311300),
        tachNeedleGlow = null,
        digitalInk = DTColor(14740479),
        throttleGauge = DTColor(8365823),
        accent = DTColor(8365823),
        wipe = DTColor(7314943, 0.5),
    )

    /** Drive-lamp effect fill. */
    val lampFxFill = DTColor(16774095)

    /** The blink period. */
    const val BLINK_PERIOD = 0.34

    /** The alpha a blinking element drops to in its dim phase. */
    const val BLINK_DIM_ALPHA = 0.12
}
