/*
 * Holds one decoded stage pose in flat arrays sized once at construction, so a frame is written
 * without allocation and read by field name. Strides are 16 floats per world matrix, 9 per normal
 * matrix, 9 ints per draw and 7 floats per outlet. The count fields tell how much of each capacity
 * is filled.
 */
package io.elvero.enginesimulator.app

import androidx.annotation.Keep

/**
 * Preallocated buffers that hold one decoded stage pose for the native renderer.
 */
@Keep
class StageModelPose(
    nodeCount: Int,
    instanceCapacity: Int,
    drawCapacity: Int,
    materialCount: Int,
    outletCapacity: Int,
) {
    // Upper bounds keep each array size within Int.MAX_VALUE.
    init {
        // For example, 134217727 × 16 = 2147483632, just under Int.MAX_VALUE.
        require(nodeCount in 0..134217727)
        require(instanceCapacity in 0..134217727)
        require(drawCapacity in 0..238609294)
        require(materialCount >= 0 && outletCapacity in 0..306783378)
    }

    @JvmField val nodeWorld = FloatArray(nodeCount * 16)
    @JvmField val nodeNormal = FloatArray(nodeCount * 9)
    @JvmField val nodeVisible = ByteArray(nodeCount)
    @JvmField val instanceWorld = FloatArray(instanceCapacity * 16)
    @JvmField val instanceNormal = FloatArray(instanceCapacity * 9)
    @JvmField val draws = IntArray(drawCapacity * 9)
    @JvmField val emissiveIntensity = FloatArray(materialCount)
    @JvmField val outlets = FloatArray(outletCapacity * 7)

    @JvmField var instanceCount = 0
    @JvmField var drawCount = 0
    @JvmField var outletCount = 0
    @JvmField var heat = 0f
    @JvmField var heatVisible = false
    @JvmField var heatGlowFrom = 0f
    @JvmField var heatGlowFull = 0f
}
