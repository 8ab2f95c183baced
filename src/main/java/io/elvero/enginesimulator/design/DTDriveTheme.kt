package io.elvero.enginesimulator.design

/**
 * The mode-flavoured themeable palette: every mode-tinted value the dashboard reads.
 * Custom palettes can be derived from a preset by overriding individual fields via `copy()`.
 */
data class DTDriveTheme(
    /** Dash panel gradient fill. */
    val panel: DTGradient.Linear,
    /** Controls strip border-top colour. */
    val controlsLine: DTColor,
    /** Settings-row background. */
    val settingsRow: DTColor,
    /** Tach face fill. */
    val tachFace: DTColor,
    /** Tach arc-stroke colour. */
    val tachArc: DTColor,
    /** Tach arc glow (null = no glow, as in comfort). */
    val tachArcGlow: DTShadow?,
    /** Tach number fill. */
    val tachNum: DTColor,
    /** Tach label fill. */
    val tachLabel: DTColor,
    /** Tach needle body colour. */
    val tachNeedle: DTColor,
    /** Tach needle tail colour. */
    val tachNeedleTail: DTColor,
    /** Tach needle glow (null = no glow, as in comfort). */
    val tachNeedleGlow: DTShadow?,
    /** Digital readout ink. */
    val digitalInk: DTColor,
    /** Throttle-gauge fill. */
    val throttleGauge: DTColor,
    /** Interface accent. */
    val accent: DTColor,
    /** Rev-state wipe overlay colour. */
    val wipe: DTColor
)
