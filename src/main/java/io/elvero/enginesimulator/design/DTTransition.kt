package io.elvero.enginesimulator.design

/** How a property animates when it receives a new target value. */
data class DTTransition(
    val property: String,
    val duration: Double,
    val delay: Double,
    val easing: DTEasing,
)
