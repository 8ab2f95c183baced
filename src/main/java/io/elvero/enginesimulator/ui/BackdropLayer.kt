package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor

/**
 * Backdrop rendering model: one layer of the backdrop.
 */
sealed interface BackdropLayer {
    /** A radial gradient centred at `atX`/`atY`. */
    data class Radial(val atX: Double, val atY: Double, val stops: List<BackdropStop>) : BackdropLayer
    /** A linear gradient at `angleDegrees`. */
    data class Linear(val angleDegrees: Double, val stops: List<BackdropStop>) : BackdropLayer
    /** Repeating lines at `angleDegrees`, one every `period`, each `line` thick. */
    data class Lines(val angleDegrees: Double, val period: Double, val line: Double, val color: DTColor) : BackdropLayer
}
