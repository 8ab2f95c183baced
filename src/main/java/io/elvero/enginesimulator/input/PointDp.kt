package io.elvero.enginesimulator.input

/**
 * A point in dp, in the coordinate space of the surface that reported it.
 */
data class PointDp(val x: Double, val y: Double)
