/*
 * Converts raw arrays and buffers from the native bridge into StageModelStatus, StageModelMesh,
 * StageModelTexture and StageModelImage. Every size taken from the int arrays is checked against
 * the actual buffer capacity, and any mismatch gives null instead of an exception. Accepted
 * buffers are wrapped by table, so callers get read-only, native-order views.
 */
package io.elvero.enginesimulator.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Turns the native bridge's raw arrays and buffers into checked model objects. */
object StageModelJni {
    /** Bytes per vertex in the vertex table. */
    const val VERTEX_BYTES = 32

    /**
     * Minimum length of the mesh int array; mesh reads only slots 0, 1 and 5.
     */
    const val MESH_INTS = 8

    /**
     * Min x, y, z followed by max x, y, z, split at index 3.
     */
    const val MESH_BOUNDS_FLOATS = 6

    /**
     * Vertices, indices and UVs, in that order.
     */
    const val MESH_BUFFERS = 3

    /**
     * Slot 9 holds the raw bits of the anisotropy float, and slot 8 is not read.
     */
    const val TEXTURE_INTS = 10

    const val IMAGE_INTS = 2

    /**
     * The view shares the bridge's bytes but has its own position, and it reads multi-byte values
     * in the platform's native order.
     */
    fun table(buffer: ByteBuffer): ByteBuffer =
        buffer.asReadOnlyBuffer().order(ByteOrder.nativeOrder())

    /**
     * Expects at least nine longs and throws on a shorter array; slot 8 carries the raw bits of a
     * double.
     */
    fun status(values: LongArray, out: StageModelStatus) {
        out.source = values[0].toInt()
        out.state = values[1].toInt()
        out.failure = values[2].toInt()
        out.cutaway = values[3] != 0L
        out.studioTheme = values[4].toInt()
        out.token = values[5]
        out.sceneGeneration = values[6]
        out.studioGeneration = values[7]
        out.pendingSeconds = java.lang.Double.longBitsToDouble(values[8])
    }

    fun mesh(
        ints: IntArray,
        bounds: FloatArray,
        buffers: Array<ByteBuffer?>,
    ): StageModelMesh? {
        if (ints.size < MESH_INTS || bounds.size < MESH_BOUNDS_FLOATS ||
                buffers.size < MESH_BUFFERS
        ) return null
        val vertexCount = ints[0]
        val indexCount = ints[1]
        val vertices = buffers[0] ?: return null
        val indices = buffers[1]
        val uv = buffers[2]
        if (vertexCount < 0 || indexCount < 0) return null
        // The product is computed in Long so a huge count cannot overflow Int; for example, 100
        // vertices need exactly 3200 bytes.
        if (vertices.capacity().toLong() != vertexCount.toLong() * VERTEX_BYTES) return null
        // Zero indices means a non-indexed draw, so a stray index buffer counts as malformed.
        if (indexCount == 0 && indices != null) return null
        // Every index takes 4 bytes, whatever its source width; 36 indices need exactly 144 bytes.
        if (indexCount > 0 &&
                (indices == null || indices.capacity().toLong() != indexCount.toLong() * 4)
        ) {
            return null
        }
        // UVs are optional, but a present UV buffer must not be empty.
        if (uv != null && uv.capacity() == 0) return null
        return StageModelMesh(
            vertices = table(vertices),
            vertexCount = vertexCount,
            indices = indices?.let(::table),
            indexCount = indexCount,
            boundsMin = bounds.copyOfRange(0, 3),
            boundsMax = bounds.copyOfRange(3, 6),
            // The bridge hands over no colour stream; the renderer then colours every vertex white.
            colors = null,
            colorType = 0,
            colorItemSize = 0,
            colorNormalized = false,
            // The index type is a scalar code of StageModelAbi; indices arrive widened to 4 bytes.
            sourceIndexBytes = when (ints[5]) {
                StageModelAbi.SCALAR_U8 -> 1
                StageModelAbi.SCALAR_U16 -> 2
                StageModelAbi.SCALAR_U32 -> 4
                else -> 0
            },
            drawStart = 0,
            drawCount = if (indexCount > 0) indexCount else vertexCount,
        )
    }

    fun texture(pixels: ByteBuffer, ints: IntArray): StageModelTexture? {
        if (ints.size < TEXTURE_INTS) return null
        val width = ints[0]
        val height = ints[1]
        // The pixels are 4 bytes each, so a 256 by 128 texture needs exactly 131072 bytes.
        if (width <= 0 || height <= 0 ||
                pixels.capacity().toLong() != width.toLong() * height * 4
        ) {
            return null
        }
        return StageModelTexture(
            pixels = table(pixels),
            width = width,
            height = height,
            wrapS = ints[2],
            wrapT = ints[3],
            magFilter = ints[4],
            minFilter = ints[5],
            colorSpace = ints[6],
            levelCount = ints[7],
            anisotropy = Float.fromBits(ints[9]),
            // The bridge sends no mip flag; a mipmapped filter without supplied levels asks for them.
            generateMipmaps = true,
        )
    }

    /**
     * Applies the same 4-bytes-per-pixel check as texture, using only a width and height pair.
     */
    fun image(pixels: ByteBuffer, size: IntArray): StageModelImage? {
        if (size.size < IMAGE_INTS) return null
        val width = size[0]
        val height = size[1]
        if (width <= 0 || height <= 0 ||
                pixels.capacity().toLong() != width.toLong() * height * 4
        ) {
            return null
        }
        return StageModelImage(table(pixels), width, height)
    }
}
