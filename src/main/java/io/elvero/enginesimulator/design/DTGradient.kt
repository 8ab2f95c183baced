package io.elvero.enginesimulator.design

/**
 * A parsed CSS `radial-gradient(...)` / `linear-gradient(...)`. Pure data.
 */
sealed interface DTGradient {

    /** `radial-gradient` with its center given by [centerX] / [centerY]. */
    data class Radial(
        val centerX: Double,
        val centerY: Double,
        val stops: List<DTStop>,
    ) : DTGradient

    /** `linear-gradient` with a CSS angle in degrees. */
    data class Linear(
        val angleDegrees: Double,
        val stops: List<DTStop>,
    ) : DTGradient
}
