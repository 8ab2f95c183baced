package io.elvero.enginesimulator.core

/**
 * View values returned through six primitives; the values are only a mutable transport
 * container.
 */
data class NativeView(
    var theta: Double = 0.0,
    var phi: Double = 0.0,
    var radius: Double = 0.0,
    var panX: Double = 0.0,
    var panY: Double = 0.0,
    var panZ: Double = 0.0,
)
