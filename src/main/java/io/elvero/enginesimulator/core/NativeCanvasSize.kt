/*
 * Plain mutable width and height pair, both starting at zero.
 */
package io.elvero.enginesimulator.core

class NativeCanvasSize {
    @JvmField var width = 0.0
    @JvmField var height = 0.0
}
