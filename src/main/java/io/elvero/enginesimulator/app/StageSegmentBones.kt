package io.elvero.enginesimulator.app

import java.nio.ByteBuffer

/**
 * The bone layout of runtime skinning: one bone per segment,
 * in segment order, on top of the identity root bone.
 */
internal object StageSegmentBones {
    const val MAX_PER_MESH = 64

    /** Segment kind: rigid. */
    const val RIGID = 0

    /** Segment kind: affine. */
    const val AFFINE = 1

    /** Bytes of bone attributes per vertex: four ushort indices, four float weights. */
    const val STRIDE = 24

    /** The app-owned table shape: records are ordered and stay within the vertex array. */
    fun valid(segments: StageMeshSegments, vertexCount: Int): Boolean {
        if (segments.size == 0 || segments.size > MAX_PER_MESH) return false
        if (segments.counts.size != segments.size ||
            segments.kinds.size != segments.size ||
            segments.first < 0
        ) return false
        var expect = 0L
        for (index in 0 until segments.size) {
            val start = segments.starts[index]
            val count = segments.counts[index]
            // Segments must ascend without overlap, gaps allowed, each with at least one vertex.
            // Long keeps start plus count from overflowing.
            if (start.toLong() < expect || count < 1) return false
            if (segments.kinds[index] !in RIGID..AFFINE) return false
            expect = start.toLong() + count
            // A segment must end within the mesh: start 10 with count 5 needs at least 15
            // vertices.
            if (expect > vertexCount) return false
        }
        return true
    }

    /** One bone per segment plus the root. */
    fun boneCount(segments: StageMeshSegments): Int = segments.size + 1

    /**
     * The per-vertex bone attributes (`boneIndices` as `ushort4`,
     * `boneWeights` as `float4`): weight 1 on the owning segment's
     * bone; vertices outside every segment ride the root bone 0.
     */
    fun writeAttributes(segments: StageMeshSegments, vertexCount: Int, out: ByteBuffer) {
        var segment = 0
        for (vertex in 0 until vertexCount) {
            // A single forward pass, which relies on the ordering valid checks.
            while (segment < segments.size &&
                vertex >= segments.starts[segment] + segments.counts[segment]
            ) segment++
            val bone = if (segment < segments.size && vertex >= segments.starts[segment]) segment + 1 else 0
            // Absolute puts: four shorts at bytes 0 to 6, four floats at 8 to 20. The buffer
            // position is left unchanged.
            val at = vertex * STRIDE
            out.putShort(at, bone.toShort())
            out.putShort(at + 2, 0)
            out.putShort(at + 4, 0)
            out.putShort(at + 6, 0)
            out.putFloat(at + 8, 1f)
            out.putFloat(at + 12, 0f)
            out.putFloat(at + 16, 0f)
            out.putFloat(at + 20, 0f)
        }
    }
}
