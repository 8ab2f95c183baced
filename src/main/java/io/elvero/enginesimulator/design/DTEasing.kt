package io.elvero.enginesimulator.design

/** An animation easing given by its cubic-Bézier control points. */
data class DTEasing(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
