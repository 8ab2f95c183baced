package io.elvero.enginesimulator.core

/** Viewport frame state filled by native code. */
class NativeViewportFrame {
    /**
     * Flags start false and numbers at zero until native code writes them.
     */
    var render = false
    var rock = 0.0
    var crankAngle = 0.0
    var effectDirty = false
    var gestureMode = 0
    var framed = false
}
