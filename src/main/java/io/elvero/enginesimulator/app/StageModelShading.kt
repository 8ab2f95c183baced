/*
 * Holds the cleaned-up material state that StageModelMaterials.shading builds for one of the two
 * model assets.
 */
package io.elvero.enginesimulator.app

class StageModelShading(
    val asset: String,
    val baseColor: FloatArray,
    val vertexColors: Boolean,
    val metallic: Float,
    val roughness: Float,
    val reflectance: Float,
    val emissive: FloatArray,
    val emissiveIntensity: Float,
    val bumpScale: Float,
    val flatShading: Boolean,
    val textures: IntArray,
    /** Four column-major 3x3 sampler UV transforms. */
    val transforms: Array<FloatArray>,
    val clearCoat: Float,
    val clearCoatRoughness: Float,
    val doubleSided: Boolean,
    val cull: StageModelCull,
    val depthTest: Boolean,
    val depthWrite: Boolean,
) {
    /**
     * Gives 1 for each slot with a non-negative texture index and 0 for the -1 unbound marker, so
     * [2,-1,0,-1] becomes [1,0,1,0].
     */
    fun mapFlags(): FloatArray = FloatArray(4) { if (textures[it] >= 0) 1f else 0f }
}
