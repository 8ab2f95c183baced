/*
 * Builds Filament image-based lighting from a packed half-float equirectangular asset. create
 * reads the asset, and cubePixels bilinearly resamples it into six 64x64 RGB half-float faces.
 * Filament then prefilters that upload into a 7-level cubemap, which serves as both the
 * reflections and the irradiance of one IndirectLight. The cube buffer is appended to the caller's
 * uploadBuffers, and close must later destroy the light and the texture with the same engine.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.util.Half
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Texture
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Room image-based lighting: a 128x64 RGB half-float equirectangular asset,
 * resampled into a 64-pixel cubemap and prefiltered by Filament into 7 levels.
 */
class StageRoomLighting private constructor(
    val indirectLight: IndirectLight,
    private val reflections: Texture,
) {
    fun close(engine: Engine) {
        // The light refers to the texture, so it is destroyed first.
        engine.destroyIndirectLight(indirectLight)
        engine.destroyTexture(reflections)
    }

    companion object {
        private const val ASSET_NAME = "room-pmrem-equirect-128x64-8levels-rgb16f.bin"
        private const val ASSET_BYTES = 65_538
        private const val CUBE_SIDE = 64
        private const val CUBE_LEVELS = 7

        fun create(
            context: Context,
            engine: Engine,
            uploadBuffers: MutableList<ByteBuffer>,
        ): StageRoomLighting {
            val source = context.assets.open(ASSET_NAME).use(InputStream::readBytes)
            val cube = cubePixels(source)
            val texture = Texture.Builder()
                .width(CUBE_SIDE)
                .height(CUBE_SIDE)
                .levels(CUBE_LEVELS)
                .sampler(Texture.Sampler.SAMPLER_CUBEMAP)
                .format(Texture.InternalFormat.RGB16F)
                .build(engine)

            // Each face holds 64·64·3 halves of 2 bytes each, which is 24,576 bytes, so face 2
            // starts at 49,152.
            val faceOffsets = IntArray(6) { face -> face * CUBE_SIDE * CUBE_SIDE * 3 * Short.SIZE_BYTES }
            val descriptor = Texture.PixelBufferDescriptor(
                cube,
                Texture.Format.RGB,
                Texture.Type.HALF,
            )
            val options = Texture.PrefilterOptions().apply {
                sampleCount = 64
                mirror = false
            }
            texture.generatePrefilterMipmap(engine, descriptor, faceOffsets, options)
            // The direct buffer is added to the caller's list instead of being dropped here, so
            // the caller keeps it reachable after create returns.
            uploadBuffers += cube

            val indirectLight = IndirectLight.Builder()
                .reflections(texture)
                .irradiance(texture)
                .intensity(42_000.0f)
                .build(engine)
            return StageRoomLighting(indirectLight, texture)
        }

        internal fun cubePixels(room: ByteArray): ByteBuffer {
            // Any other size throws IllegalArgumentException; only the first 49,152 bytes, 128x64
            // RGB halves, are sampled.
            require(room.size == ASSET_BYTES) { "Unexpected room HDR asset size: ${room.size}" }
            val source = ByteBuffer.wrap(room).order(ByteOrder.LITTLE_ENDIAN)
            // Six faces of 64x64 RGB halves, 147,456 bytes in total, filled face by face, row by
            // row and pixel by pixel.
            val result = ByteBuffer.allocateDirect(CUBE_SIDE * CUBE_SIDE * 6 * 3 * Short.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
            for (face in 0 until 6) {
                for (y in 0 until CUBE_SIDE) {
                    for (x in 0 until CUBE_SIDE) {
                        // Pixel centres map into -1..1; for example, x 0 gives u -0.984375.
                        val u = ((x + 0.5) * 2.0 / CUBE_SIDE) - 1.0
                        val v = ((y + 0.5) * 2.0 / CUBE_SIDE) - 1.0
                        // Faces follow the order +X, -X, +Y, -Y, +Z, -Z, where the axis fixed at
                        // ±1 names each face.
                        val (dx, dy, dz) = when (face) {
                            0 -> Triple(1.0, -v, -u)
                            1 -> Triple(-1.0, -v, u)
                            2 -> Triple(u, 1.0, v)
                            3 -> Triple(u, -1.0, -v)
                            4 -> Triple(u, -v, 1.0)
                            else -> Triple(-u, -v, -1.0)
                        }
                        val longitude = atan2(dz, dx) / (2.0 * PI) + 0.5
                        val colatitude = acos(dy / sqrt(dx * dx + dy * dy + dz * dz)) / PI
                        // Subtracting 0.5 aligns with pixel centres: direction +X gives longitude
                        // 0.5 and colatitude 0.5, so px is 63.5 and py is 31.5, an equal blend of
                        // columns 63 and 64 and rows 31 and 32.
                        val px = longitude * 128.0 - 0.5
                        val py = colatitude * 64.0 - 0.5
                        val x0 = floor(px).toInt()
                        val y0 = floor(py).toInt()
                        val fx = px - x0
                        val fy = py - y0
                        fun sample(channel: Int, xi: Int, yi: Int): Double {
                            // Columns wrap across the longitude seam, while rows clamp at the
                            // poles.
                            val wrappedX = Math.floorMod(xi, 128)
                            val clampedY = yi.coerceIn(0, 63)
                            val index = ((clampedY * 128 + wrappedX) * 3 + channel) * 2
                            return Half.toFloat(source.getShort(index)).toDouble()
                        }
                        for (channel in 0 until 3) {
                            val top = sample(channel, x0, y0) * (1.0 - fx) +
                                sample(channel, x0 + 1, y0) * fx
                            val bottom = sample(channel, x0, y0 + 1) * (1.0 - fx) +
                                sample(channel, x0 + 1, y0 + 1) * fx
                            result.putShort(Half.toHalf((top * (1.0 - fy) + bottom * fy).toFloat()))
                        }
                    }
                }
            }
            // Flip rewinds the position to 0 and sets the limit at the written end for the upload.
            result.flip()
            return result
        }
    }
}
