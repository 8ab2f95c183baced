/*
 * Mutable scene summary whose counts are Long; railShadows starts empty and can only change size
 * by assigning a new array.
 */
package io.elvero.enginesimulator.core

/** Viewport scene summary filled by native code. */
class NativeViewportScene {
    var drawCount = 0L
    var lightCount = 0L
    var contactShadowX = 0.0
    var contactShadowZ = 0.0
    var segmentCount = 0L
    var groundOffsetY = 0.0
    var engine = 0
    var transmission = 0
    var seeThroughOpacity = 0.0
    var meshCount = 0L
    var materialCount = 0L
    var railShadows = DoubleArray(0)
}
