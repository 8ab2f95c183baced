package io.elvero.enginesimulator.design

/** One gradient color stop at [location]. */
data class DTStop(
    val color: DTColor,
    val location: Double,
)
