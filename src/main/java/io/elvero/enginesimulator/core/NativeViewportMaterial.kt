package io.elvero.enginesimulator.core

/** Viewport material filled by native code. */
class NativeViewportMaterial {
    var kind = 0
    /**
     * Three float channels, kept apart from the Int held in colorSrgb.
     */
    val colorLinear = FloatArray(3)
    var colorSrgb = 0
    var roughness = 0f
    var metalness = 0f
    var doubleSided = false
}
