/*
 * Turns one parsed material into the flat shading record the model assets consume: non-finite
 * scalars fall back to defaults and ranged values are clamped to 0..1. shading() is the entry
 * point and draws on cull, reflectance, uvTransform and finite. It picks the clearcoat asset only
 * when a physical material ends up with a clearcoat above zero. The string lists name the asset
 * parameters, the two assets, and the four sampler and four transform slots.
 */
package io.elvero.enginesimulator.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceIn

/** Maps one parsed material to the shading parameters of the model assets. */
object StageModelMaterials {
    const val STANDARD_ASSET = "engine_model"
    const val CLEARCOAT_ASSET = "engine_model_clearcoat"

    val PARAMETERS: List<String> = listOf(
        "baseColor", "vertexColors", "metallic", "roughness", "reflectance",
        "emissive", "emissiveIntensity", "bumpScale", "flatShading", "maps",
        "mapTransform", "roughnessMapTransform", "bumpMapTransform",
        "emissiveMapTransform", "map", "roughnessMap", "bumpMap", "emissiveMap",
    )
    val CLEARCOAT_PARAMETERS: List<String> = listOf("clearCoat", "clearCoatRoughness")
    val ASSETS: List<String> = listOf(STANDARD_ASSET, CLEARCOAT_ASSET)
    val SAMPLERS: List<String> = listOf("map", "roughnessMap", "bumpMap", "emissiveMap")
    val TRANSFORMS: List<String> = listOf(
        "mapTransform", "roughnessMapTransform", "bumpMapTransform", "emissiveMapTransform",
    )

    private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /**
     * The ratio (ior-1)/(ior+1) is divided by 0.4 and clamped to 0..1, so ior 1.5 gives 0.2/0.4 =
     * 0.5, the same value used for non-finite or below-1 input.
     */
    fun reflectance(ior: Float): Float =
        if (!ior.isFinite() || ior < 1f) 0.5f
        else (abs((ior - 1f) / (ior + 1f)) / 0.4f).coerceIn(0f, 1f)

    /**
     * Side 1 culls front faces and side 2 disables culling, and both report double-sided as true;
     * any other value, including 0, is single-sided with back-face culling.
     */
    fun cull(side: Int): Pair<Boolean, StageModelCull> = when (side) {
        1 -> true to StageModelCull.FRONT
        2 -> true to StageModelCull.NONE
        else -> false to StageModelCull.BACK
    }

    private fun finite(value: Float, fallback: Float): Float =
        if (value.isFinite()) value else fallback

    /**
     * Always returns a fresh copy, so callers cannot change the binding's array or the shared
     * identity matrix. Anything other than exactly 9 finite values becomes identity.
     */
    fun uvTransform(binding: StageTextureBinding): FloatArray =
        if (binding.uvTransform.size != 9 || binding.uvTransform.any { !it.isFinite() }) {
            IDENTITY.copyOf()
        } else {
            binding.uvTransform.copyOf()
        }

    /** Applies a column-major 3x3 matrix to one UV pair. */
    fun applyUv(transform: FloatArray, u: Float, v: Float): Pair<Float, Float> =
        (transform[0] * u + transform[3] * v + transform[6]) to
            (transform[1] * u + transform[4] * v + transform[7])

    fun shading(material: StageModelMaterialData, textureCount: Int): StageModelShading {
        val clearcoat = material.type == StageModelAbi.MATERIAL_PHYSICAL
        // Clearcoat only counts for physical materials, and NaN becomes 0, so either case keeps
        // the standard asset chosen below.
        val clear = if (clearcoat) finite(material.clearcoat, 0f).coerceIn(0f, 1f) else 0f
        // Only UV channel 0 is sampled; bindings on other channels stay unbound.
        val maps = IntArray(4) { slot ->
            val binding = material.maps[slot]
            // A texture index outside 0 until textureCount also leaves the slot at -1, which
            // mapFlags reads as unbound.
            if (binding.bound && binding.uvChannel == 0 &&
                binding.texture in 0 until textureCount
            ) binding.texture else -1
        }
        val pair = cull(material.side)
        // Non-finite alpha defaults to 1 and RGB to 0. Emissive color and intensity are floored at
        // zero, while bumpScale keeps its sign.
        return StageModelShading(
            if (clear > 0f) CLEARCOAT_ASSET else STANDARD_ASSET,
            FloatArray(4) { finite(material.color[it], if (it == 3) 1f else 0f) },
            material.vertexColors,
            finite(material.metalness, 0f).coerceIn(0f, 1f),
            finite(material.roughness, 1f).coerceIn(0f, 1f),
            if (clearcoat) reflectance(material.ior) else 0.5f,
            FloatArray(3) { max(0f, finite(material.emissive[it], 0f)) },
            max(0f, finite(material.emissiveIntensity, 1f)),
            finite(material.bumpScale, 1f), material.flatShading, maps,
            Array(4) { uvTransform(material.maps[it]) },
            clear,
            if (clearcoat) finite(material.clearcoatRoughness, 0f).coerceIn(0f, 1f) else 0f,
            pair.first, pair.second,
            material.depthTest, material.depthWrite,
        )
    }
}
