/*
 * Preallocates per-draw, per-instance, per-light and per-segment float buffers, each sized as a
 * fixed multiple of its count, so a whole pose can be written into them in place.
 */
package io.elvero.enginesimulator.core

/** Viewport pose storage buffers filled by native code. */
class NativeViewportPose internal constructor(
    drawCount: Int,
    instanceCount: Int,
    lightCount: Int,
    segmentCount: Int = 0,
) {
    /**
     * Each bound divides Int.MAX_VALUE by the largest multiplier later applied to that count,
     * keeping every array size within Int; drawCount up to 134217727 gives at most 2147483632
     * floats.
     */
    init {
        require(drawCount in 0..(Int.MAX_VALUE / 16))
        require(instanceCount in 0..(Int.MAX_VALUE / 16))
        require(lightCount in 0..(Int.MAX_VALUE / 3))
        require(segmentCount in 0..(Int.MAX_VALUE / 12))
    }

    val worldMatrices = FloatArray(drawCount * 16)
    val instanceMatrices = FloatArray(instanceCount * 16)
    val visible = ByteArray(drawCount)
    val afterfireTime = FloatArray(drawCount)
    val afterfireOpacity = FloatArray(drawCount)
    val lightPositions = FloatArray(lightCount * 3)
    val lightIntensities = FloatArray(lightCount)
    val instanceParams = FloatArray(instanceCount * 4)
    val drawParams = FloatArray(drawCount * 4)
    val segmentTransforms = FloatArray(segmentCount * 12)
}
