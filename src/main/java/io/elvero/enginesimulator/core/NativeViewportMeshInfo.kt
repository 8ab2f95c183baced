package io.elvero.enginesimulator.core

/** Viewport mesh sizes filled by native code. */
internal class NativeViewportMeshInfo {
    /**
     * Counts are Long here, but NativeViewportMesh takes Int sizes, so values must fit Int.
     */
    var vertexFloatCount = 0L
    var vertexCount = 0
    var indexCount = 0L
    var segmentCount = 0L
}
