/*
 * Decoded texture pixels with their size, mip level count, color space, wrap and filter modes,
 * anisotropy and mipmap generation flag.
 */
package io.elvero.enginesimulator.app

import java.nio.ByteBuffer

class StageModelTexture(
    val pixels: ByteBuffer,
    val width: Int,
    val height: Int,
    val levelCount: Int,
    val colorSpace: Int,
    val wrapS: Int,
    val wrapT: Int,
    val magFilter: Int,
    val minFilter: Int,
    val anisotropy: Float,
    val generateMipmaps: Boolean,
)
