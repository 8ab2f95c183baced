/*
 * Each colour is a three-element float array in red, green, blue order with components between 0
 * and 1. The arrays themselves are mutable, so writing to one changes it for every user.
 */
package io.elvero.enginesimulator.app

/** Shared heat palette (RGB). */
object HeatStyle {
    val DULL = floatArrayOf(0.38f, 0.07f, 0.03f)
    val TURBINE_DULL = floatArrayOf(0.14f, 0.11f, 0.02f)
    val CHERRY = floatArrayOf(0.90f, 0.22f, 0.06f)
    val ORANGE = floatArrayOf(1.00f, 0.50f, 0.16f)
}
