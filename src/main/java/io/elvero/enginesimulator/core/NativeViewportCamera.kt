/*
 * Mutable camera holder whose scalar fields start at zero until filled.
 */
package io.elvero.enginesimulator.core

/** Viewport camera filled by native code. */
class NativeViewportCamera internal constructor() {
    var aspect = 0.0
    val eye = DoubleArray(3)
    val target = DoubleArray(3)
    val up = DoubleArray(3)
    var nearPlane = 0.0
    var far = 0.0
    var left = 0.0
    var right = 0.0
    var top = 0.0
    var bottom = 0.0
    var viewOffsetY = 0.0
    /**
     * Fixed-size arrays: eye, target and up hold three values each, while view holds sixteen.
     */
    val view = DoubleArray(16)
}
