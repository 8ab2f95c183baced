/*
 * Mutable output holder that StageModelGateway.material fills. The defaults are opaque white with
 * no emission, fully rough, non-metallic and with depth test and depth write on. It has four
 * texture-binding slots.
 */
package io.elvero.enginesimulator.app

class StageModelMaterialData {
    @JvmField var type: Int = 0
    @JvmField val color = floatArrayOf(1f, 1f, 1f, 1f)
    @JvmField val emissive = floatArrayOf(0f, 0f, 0f)
    @JvmField var emissiveIntensity = 1f
    @JvmField var roughness = 1f
    @JvmField var metalness = 0f
    @JvmField var clearcoat = 0f
    @JvmField var clearcoatRoughness = 0f
    @JvmField var envMapIntensity = 1f
    @JvmField var ior = 1.5f
    @JvmField var side = 0
    @JvmField var transparent = false
    @JvmField var flatShading = false
    @JvmField var vertexColors = false
    @JvmField var depthTest = true
    @JvmField var depthWrite = true
    @JvmField var heatRole: Int = 0
    @JvmField var bumpScale = 1f
    @JvmField val maps = Array(4) { StageTextureBinding() }
}
