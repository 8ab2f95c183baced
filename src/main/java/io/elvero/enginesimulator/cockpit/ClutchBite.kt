package io.elvero.enginesimulator.cockpit

/**
 * The clutch as a function of pedal value: at or below [start] it is engaged,
 * at or above [open] it is fully open, and the band between is slipping.
 */
data class ClutchBite(
    val start: Double,
    val open: Double,
) {
    fun state(value: Double): State {
        // Checked first, so when start is not below open no value ever slips.
        if (value <= start) return State.ENGAGED
        if (value >= open) return State.OPEN
        return State.SLIPPING
    }

    enum class State { ENGAGED, SLIPPING, OPEN }
}
