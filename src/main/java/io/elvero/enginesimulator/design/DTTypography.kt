package io.elvero.enginesimulator.design

/** Typography tokens: size, weight, line height, tracking, family design and styling flags. */
data class DTTypography(
    val size: Double,
    val weight: Int,
    val lineHeight: Double?,
    val tracking: Double,
    val design: DTFontDesign,
    val italic: Boolean = false,
    /** Whether digits are set in fixed-width (tabular) figures. */
    val tabularNumbers: Boolean = false,
)
