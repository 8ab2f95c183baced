package io.elvero.enginesimulator.app

/**
 * Upload and sampler settings for one stage texture.
 */
class StageTexturePlan(
    val levels: Int,
    val sourceLevels: Int,
    val generateMipmaps: Boolean,
    val srgb: Boolean,
    val minFilter: Int,
    val magFilter: Int,
    val wrapS: Int,
    val wrapT: Int,
    val anisotropy: Float,
)
