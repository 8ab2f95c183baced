package io.elvero.enginesimulator.core

/** Viewport bounds filled by native code. */
class NativeViewportBounds internal constructor() {
    /**
     * Three components each, one per axis, for the lower and upper corners.
     */
    val min = DoubleArray(3)
    val max = DoubleArray(3)
}
