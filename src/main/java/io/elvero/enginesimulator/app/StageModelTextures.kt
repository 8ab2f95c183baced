/*
 * Turns a decoded colour texture's size, filters, wrap modes and anisotropy into a
 * StageTexturePlan, or into null when the size or byte count is wrong. plan validates first and
 * caps supplied mip levels with fullLevels. It then decides whether a chain should be generated
 * and adjusts the filters to fit the final level count.
 */
package io.elvero.enginesimulator.app

import kotlin.math.abs

/**
 * Upload plans for stage colour textures, worked out without Filament.
 * Malformed texture payloads yield no plan.
 */
object StageModelTextures {
    private const val MinNearest = 0
    private const val MinLinear = 1
    private const val MinNearestMipmapNearest = 2
    private const val MinLinearMipmapLinear = 5

    fun plan(texture: StageModelTexture): StageTexturePlan? {
        if (texture.width <= 0 || texture.height <= 0) return null
        // Four bytes per pixel, computed in Long so that large sizes cannot overflow Int; a 4x2
        // texture needs exactly 32 remaining bytes.
        val expectedBytes = texture.width.toLong() * texture.height.toLong() * 4L
        if (texture.pixels.remaining().toLong() != expectedBytes) return null

        val fullLevels = fullLevels(texture.width, texture.height)
        val explicitLevels = if (texture.levelCount > 0) {
            // Supplied levels beyond the full chain are cut, so 12 levels on a 256x128 texture
            // become 9.
            texture.levelCount.coerceAtMost(fullLevels)
        } else {
            0
        }
        // Supplied mip levels are kept; without them, a mipmapped minification
        // filter asks for a generated chain.
        val generateMip =
            explicitLevels == 0 && texture.generateMipmaps && texture.minFilter.mipmapped
        val levels = when {
            explicitLevels > 0 -> explicitLevels
            generateMip -> fullLevels
            else -> 1
        }
        // A single-level texture cannot sample a mipmap, so a mipmapped filter
        // falls back to its base filter; unknown filters become linear.
        val minFilter = when {
            // Any value outside 0..5 falls back to linear before the mipmap checks run.
            texture.minFilter !in MinNearest..MinLinearMipmapLinear -> MinLinear
            levels == 1 && texture.minFilter.mipmapped ->
                if (texture.minFilter.linearBase) MinLinear else MinNearest
            else -> texture.minFilter
        }
        // Zero stays 0 and every other value collapses to 1.
        val magFilter = if (texture.magFilter == 0) 0 else 1
        val srgb = texture.colorSpace == StageModelAbi.COLOR_SPACE_SRGB
        val wrapS = wrap(texture.wrapS)
        val wrapT = wrap(texture.wrapT)
        // NaN and infinite values fail this comparison and get 1; finite values are clamped to
        // 1..16.
        val anisotropy = if (abs(texture.anisotropy) <= Float.MAX_VALUE) {
            texture.anisotropy.coerceIn(1f, 16f)
        } else {
            1f
        }
        return StageTexturePlan(
            levels = levels,
            sourceLevels = explicitLevels,
            generateMipmaps = generateMip,
            srgb = srgb,
            minFilter = minFilter,
            magFilter = magFilter,
            wrapS = wrapS,
            wrapT = wrapT,
            anisotropy = anisotropy,
        )
    }

    /**
     * Counts halvings of the larger side down to 1, plus one: 256x128 gives 9, 300x10 also gives
     * 9, and 1x1 gives 1.
     */
    fun fullLevels(width: Int, height: Int): Int {
        var dimension = maxOf(width, height)
        var count = 1
        while (dimension > 1) {
            dimension = dimension shr 1
            count++
        }
        return count
    }

    private val Int.mipmapped: Boolean
        get() = this in MinNearestMipmapNearest..MinLinearMipmapLinear

    private val Int.linearBase: Boolean
        get() = this == MinLinear || this == StageModelAbi.FILTER_LINEAR_MIPMAP_NEAREST || this == MinLinearMipmapLinear

    /**
     * Modes outside the WRAP_REPEAT..WRAP_MIRROR range become WRAP_CLAMP.
     */
    private fun wrap(mode: Int): Int = if (mode in StageModelAbi.WRAP_REPEAT..StageModelAbi.WRAP_MIRROR) mode else StageModelAbi.WRAP_CLAMP
}
