/*
 * Preallocates mesh buffers from the given counts; vertexCount and firstPaletteIndex start at zero
 * until filled.
 */
package io.elvero.enginesimulator.core

/** Viewport mesh storage buffers filled by native code. */
class NativeViewportMesh internal constructor(
    vertexFloatCount: Int,
    indexCount: Int,
    segmentCount: Int = 0,
) {
    /**
     * Caps segmentCount so segmentCount * 3 cannot overflow Int; a negative or oversized value
     * throws IllegalArgumentException.
     */
    init {
        require(segmentCount in 0..(Int.MAX_VALUE / 3))
    }

    val vertices = FloatArray(vertexFloatCount)
    val indices = IntArray(indexCount)
    val boundsMin = FloatArray(3)
    val boundsMax = FloatArray(3)
    var vertexCount = 0
    var firstPaletteIndex = 0
    val segments = IntArray(segmentCount * 3)
}
