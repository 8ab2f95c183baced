package io.elvero.enginesimulator.cockpit

/** Insets around the cockpit, in dp. */
data class CockpitInsetsDp(
    val top: Double = 0.0,
    val bottom: Double = 0.0,
    val left: Double = 0.0,
    val right: Double = 0.0,
)
