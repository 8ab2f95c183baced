package io.elvero.enginesimulator.design

/** A rendering filter. */
sealed interface DTFilter {
    /** A brightness adjustment by [amount]. */
    data class Brightness(val amount: Double) : DTFilter
}
