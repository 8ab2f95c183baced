/*
 * Validates and repacks mesh buffers supplied by the native model code. Vertices are interleaved
 * records of VERTEX_FLOATS floats: verticesValid checks a buffer's size against that stride, and
 * normals copies floats 3 to 5 of each record into a tightly packed buffer. colorFormat maps a
 * color attribute's scalar type, width and normalization to a supported format and checks its byte
 * size. packIndices narrows and range-checks index data, and drawValid bounds-checks one draw
 * record against node, mesh, material and instance counts; the checks report rejection as null or
 * false.
 */
package io.elvero.enginesimulator.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal object StageModelBuffers {
    /**
     * Positions are floats 0 to 2 (as StageHeat.meshToRoot reads them), and normals are floats 3
     * to 5.
     */
    const val VERTEX_FLOATS = 8
    /**
     * The stride is VERTEX_FLOATS * 4 bytes = 32. verticesValid and normals use this
     * constant.
     */
    const val VERTEX_STRIDE = 32

    /**
     * Only four formats are supported: three or four 32-bit floats, or four normalized unsigned
     * bytes or shorts; every other combination yields null.
     */
    fun colorFormat(type: Int, itemSize: Int, normalized: Boolean): StageColorFormat? =
        when {
            type == StageModelAbi.SCALAR_F32 && itemSize == 3 -> StageColorFormat.FLOAT3
            type == StageModelAbi.SCALAR_F32 && itemSize == 4 -> StageColorFormat.FLOAT4
            (type == StageModelAbi.SCALAR_U8 || type == StageModelAbi.SCALAR_U8_CLAMPED) &&
                    itemSize == 4 &&
                    normalized -> StageColorFormat.UBYTE4_NORMALIZED
            type == StageModelAbi.SCALAR_U16 && itemSize == 4 && normalized ->
                StageColorFormat.USHORT4_NORMALIZED
            else -> null
        }

    fun colorFormat(mesh: StageModelMesh): StageColorFormat? {
        val colors = mesh.colors ?: return null
        val format = colorFormat(mesh.colorType, mesh.colorItemSize, mesh.colorNormalized) ?: return null
        // The buffer must hold exactly one color per vertex from position to limit, with the
        // product taken in Long; for example, 100 vertices of a format whose bytes is 4 need 400
        // remaining.
        return format.takeIf { colors.remaining().toLong() == mesh.vertexCount * format.bytes.toLong() }
    }

    /**
     * Needs exactly one 32-byte record per vertex; for example, 10 vertices need 320 bytes
     * remaining.
     */
    fun verticesValid(mesh: StageModelMesh): Boolean =
        mesh.vertexCount > 0 && mesh.vertices.remaining().toLong() == mesh.vertexCount * VERTEX_STRIDE.toLong()

    fun normals(vertices: ByteBuffer, vertexCount: Int): FloatBuffer {
        // The duplicate reads in native byte order without moving the caller's position; absolute
        // reads are offset from that position.
        val value = vertices.duplicate().order(ByteOrder.nativeOrder())
        val base = value.position()
        // The output holds three floats (12 bytes) per vertex.
        return ByteBuffer.allocateDirect(vertexCount * 12).order(ByteOrder.nativeOrder()).asFloatBuffer().also { out ->
            for (index in 0 until vertexCount) {
                // Byte 12 of a record is float 3, the first normal component; vertex 2 starts
                // reading at base + 76.
                val offset = base + index * VERTEX_STRIDE + 12
                out.put(value.getFloat(offset))
                    .put(value.getFloat(offset + 4))
                    .put(value.getFloat(offset + 8))
            }
            // Flip so the result reads from zero up to the floats just written.
            out.flip()
        }
    }

    // Narrows 32-bit indices to 16 bits when the source used fewer than 4 bytes,
    // rejecting any index outside the vertex range.
    fun packIndices(widened: ByteBuffer, count: Int, sourceBytes: Int, vertexCount: Int): StagePackedIndices? {
        // sourceBytes is the original index width, and only 1, 2 or 4 are accepted.
        if (count <= 0 || vertexCount <= 0 || sourceBytes !in intArrayOf(1, 2, 4)) return null
        // Indices arrive widened to 4 bytes each.
        if (widened.remaining().toLong() != count * 4L) return null
        val source = widened.duplicate().order(ByteOrder.nativeOrder())
        val base = source.position()
        // Widths 1 and 2 are repacked as 16-bit indices; width 4 stays 32-bit.
        val shorts = sourceBytes < 4
        val out = ByteBuffer.allocateDirect(count * if (shorts) 2 else 4).order(ByteOrder.nativeOrder())
        for (index in 0 until count) {
            val value = source.getInt(base + index * 4)
            // Read as unsigned, so 0xFFFFFFFF becomes 4294967295 and fails the range check instead
            // of counting as -1.
            val widenedValue = value.toLong() and 0xffff_ffffL
            if (widenedValue >= vertexCount) return null
            if (shorts) {
                // An index below vertexCount but above 0xffff would change when narrowed, so it is
                // rejected.
                if (widenedValue > 0xffff) return null
                out.putShort(value.toShort())
            } else {
                out.putInt(value)
            }
        }
        out.flip()
        return StagePackedIndices(shorts, out, count)
    }

    fun drawValid(
        draws: IntArray,
        slot: Int,
        nodeCount: Int,
        meshVertexCounts: IntArray,
        meshIndexCounts: IntArray,
        materialCount: Int,
        instanceCount: Int,
    ): Boolean {
        val base = slot * StageModelAbi.DRAW_INTS
        // The slot must cover a whole record; slot 2 spans ints 18 to 26.
        if (base < 0 || base + StageModelAbi.DRAW_INTS > draws.size) return false
        val node = draws[base]
        val mesh = draws[base + 1]
        val material = draws[base + 2]
        // These fields are unsigned 32-bit values, and the Long sums below cannot overflow.
        val offset = draws[base + 3].toLong() and 0xffff_ffffL
        val count = draws[base + 4].toLong() and 0xffff_ffffL
        val instanceOffset = draws[base + 5].toLong() and 0xffff_ffffL
        val instanceCountU = draws[base + 6].toLong() and 0xffff_ffffL
        val indexed = (draws[base + 8] and StageModelAbi.DRAW_FLAG_INDEXED) != 0
        return node in 0 until nodeCount &&
            mesh in meshVertexCounts.indices &&
            material in 0 until materialCount &&
            count != 0L &&
            (!indexed || meshIndexCounts[mesh] != 0) &&
            offset + count <= (if (indexed) meshIndexCounts[mesh] else meshVertexCounts[mesh]).toLong() &&
            // An instance count of zero skips the instance range check.
            (instanceCountU == 0L || instanceOffset + instanceCountU <= instanceCount.toLong())
    }
}
