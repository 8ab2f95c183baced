/*
 * Per-frame matrix and vertex math over flat float arrays. World and instance matrices are read
 * from a NativeViewportPose in 16-float column-major blocks, while bone transforms come from a
 * palette of 12-float affine blocks. copyWorld and writeInstance produce a draw's model matrix,
 * visible reads its flag, and segmentsShown decides whether skinned geometry may be drawn. deform
 * skins vertices on the CPU and packBones lays the same transforms out as 4x4 matrices; both rely
 * on sliceValid to reject out-of-range, non-finite or mirrored transforms before use.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportDraw
import io.elvero.enginesimulator.core.NativeViewportPose
import kotlin.math.sqrt

/**
 * Pure per-frame scene-pose math for the stage renderer.
 */
internal object StagePoseMath {
    const val MATRIX_FLOATS = 16
    /**
     * One palette entry holds nine floats of a column-major 3x3 linear part, then the translation
     * at offsets 9..11.
     */
    const val SEGMENT_FLOATS = 12

    // floats per interleaved vertex: position at 0..2, normal at 3..5
    private const val VERTEX_FLOATS = 8

    /** Writes drawIndex's own world column into out; false on bad window/range. */
    fun copyWorld(drawIndex: Int, pose: NativeViewportPose, out: FloatArray): Boolean {
        // Long arithmetic keeps a huge drawIndex from wrapping into a valid-looking offset; draw 2
        // reads floats 32..47.
        val base = drawIndex.toLong() * MATRIX_FLOATS
        if (out.size != MATRIX_FLOATS || base < 0 ||
            base + MATRIX_FLOATS > pose.worldMatrices.size
        ) {
            return false
        }
        pose.worldMatrices.copyInto(out, 0, base.toInt(), base.toInt() + MATRIX_FLOATS)
        return true
    }

    /** world·instance, column-major. */
    fun writeInstance(
        drawIndex: Int,
        instanceIndex: Int,
        draw: NativeViewportDraw,
        pose: NativeViewportPose,
        out: FloatArray,
    ): Boolean {
        // instanceIndex must lie within the draw's instanceCount; drawIndex is bounded only by the
        // world array below.
        if (out.size != MATRIX_FLOATS || instanceIndex !in 0 until draw.instanceCount) return false
        val worldBase = drawIndex.toLong() * MATRIX_FLOATS
        // A draw's instances are contiguous from instanceOffset, so offset 5 with instanceIndex 1
        // reads floats 96..111.
        val instanceBase = (draw.instanceOffset.toLong() + instanceIndex) * MATRIX_FLOATS
        if (worldBase < 0 || worldBase + MATRIX_FLOATS > pose.worldMatrices.size ||
            instanceBase < 0 || instanceBase + MATRIX_FLOATS > pose.instanceMatrices.size
        ) {
            return false
        }
        val world = pose.worldMatrices
        val instance = pose.instanceMatrices
        val w = worldBase.toInt()
        val n = instanceBase.toInt()
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                // Element (row, column) is the dot product of world row `row` with instance column
                // `column`; an identity instance reproduces the world matrix.
                out[column * 4 + row] =
                    world[w + row] * instance[n + column * 4] +
                    world[w + 4 + row] * instance[n + column * 4 + 1] +
                    world[w + 8 + row] * instance[n + column * 4 + 2] +
                    world[w + 12 + row] * instance[n + column * 4 + 3]
            }
        }
        return true
    }

    /** True when drawIndex is in range and its visibility flag is non-zero. */
    fun visible(drawIndex: Int, pose: NativeViewportPose): Boolean =
        drawIndex in pose.visible.indices && pose.visible[drawIndex].toInt() != 0

    /** The palette holds exactly one segment transform per table transform. */
    fun paletteFits(table: StageSceneSegments, palette: FloatArray): Boolean =
        palette.size.toLong() == table.transformCount * SEGMENT_FLOATS.toLong()

    /** Is this draw's geometry the correct thing to show right now? */
    fun segmentsShown(table: StageSceneSegments, mesh: Int, palette: FloatArray): Boolean {
        if (table.broken(mesh)) return false
        // Meshes without skinning segments need no palette and are shown whenever they are not
        // broken.
        val segments = table.skinned(mesh) ?: return true
        return paletteFits(table, palette) && sliceValid(palette, segments)
    }

    /**
     * Copies vertices into out, then moves each segment's positions by its
     * affine transform and its normals by the cofactor matrix, renormalized.
     */
    fun deform(
        vertices: FloatArray,
        vertexCount: Int,
        segments: StageMeshSegments?,
        palette: FloatArray,
        out: FloatArray,
    ): Boolean {
        val floats = vertexCount.toLong() * VERTEX_FLOATS
        // Rejects a negative count and arrays too short for vertexCount vertices of 8 floats each;
        // floats 6 and 7 of each vertex are copied but never transformed.
        if (vertexCount < 0 || floats > vertices.size || floats > out.size) return false
        // An empty segment list is treated like none, which gives a plain copy.
        val seg = segments?.takeIf { it.size > 0 }
        if (seg != null && (!StageSegmentBones.valid(seg, vertexCount) || !sliceValid(palette, seg))) {
            return false
        }
        // The copy happens only after validation, so a false result leaves out unchanged.
        vertices.copyInto(out, 0, 0, floats.toInt())
        if (seg == null) return true
        val cof = DoubleArray(9)
        for (s in 0 until seg.size) {
            // Segment s uses palette transform first + s and moves vertices starts[s] until
            // starts[s] + counts[s]; vertices in no segment keep their copied values.
            val o = (seg.first + s) * SEGMENT_FLOATS
            cofactor(palette, o, cof)
            val m00 = linear(palette, o, 0, 0); val m01 = linear(palette, o, 0, 1); val m02 = linear(palette, o, 0, 2)
            val m10 = linear(palette, o, 1, 0); val m11 = linear(palette, o, 1, 1); val m12 = linear(palette, o, 1, 2)
            val m20 = linear(palette, o, 2, 0); val m21 = linear(palette, o, 2, 1); val m22 = linear(palette, o, 2, 2)
            val e0 = palette[o + 9].toDouble(); val e1 = palette[o + 10].toDouble(); val e2 = palette[o + 11].toDouble()
            for (v in seg.starts[s] until seg.starts[s] + seg.counts[s]) {
                val b = v * VERTEX_FLOATS
                val x = vertices[b].toDouble(); val y = vertices[b + 1].toDouble(); val z = vertices[b + 2].toDouble()
                out[b] = (m00 * x + m01 * y + m02 * z + e0).toFloat()
                out[b + 1] = (m10 * x + m11 * y + m12 * z + e1).toFloat()
                out[b + 2] = (m20 * x + m21 * y + m22 * z + e2).toFloat()
                val nx = vertices[b + 3].toDouble(); val ny = vertices[b + 4].toDouble(); val nz = vertices[b + 5].toDouble()
                val ox = cof[0] * nx + cof[1] * ny + cof[2] * nz
                val oy = cof[3] * nx + cof[4] * ny + cof[5] * nz
                val oz = cof[6] * nx + cof[7] * ny + cof[8] * nz
                val len = sqrt(ox * ox + oy * oy + oz * oz)
                // Normals are renormalized because the cofactor matrix scales them: a uniform
                // scale by 2 gives cofactor 4·I, which turns (0,0,1) into (0,0,4) and then back
                // into (0,0,1); a zero result stays zero.
                val scale = if (len > 0.0) len else 1.0
                out[b + 3] = (ox / scale).toFloat()
                out[b + 4] = (oy / scale).toFloat()
                out[b + 5] = (oz / scale).toFloat()
            }
        }
        return true
    }

    /** A bone slice is valid only when inside the palette, finite and inverse-safe (det > 0). */
    private fun sliceValid(palette: FloatArray, segments: StageMeshSegments): Boolean {
        if (segments.first < 0 ||
            (segments.first.toLong() + segments.size) * SEGMENT_FLOATS > palette.size
        ) {
            return false
        }
        for (node in segments.first until segments.first + segments.size) {
            val o = node * SEGMENT_FLOATS
            // Written as a negated <= so that NaN fails as well as infinities.
            for (c in 0 until SEGMENT_FLOATS) if (!(Math.abs(palette[o + c]) <= Float.MAX_VALUE)) return false
            val m10 = linear(palette, o, 1, 0); val m11 = linear(palette, o, 1, 1); val m12 = linear(palette, o, 1, 2)
            val m20 = linear(palette, o, 2, 0); val m21 = linear(palette, o, 2, 1); val m22 = linear(palette, o, 2, 2)
            val det = linear(palette, o, 0, 0) * (m11 * m22 - m12 * m21) +
                linear(palette, o, 0, 1) * (m12 * m20 - m22 * m10) +
                linear(palette, o, 0, 2) * (m10 * m21 - m11 * m20)
            // A zero or negative determinant means a collapsed or mirrored linear part and rejects
            // the whole slice.
            if (!(det > 0.0)) return false
        }
        return true
    }

    /**
     * Reads element (row, col) of the column-major 3x3 linear part of the entry at o.
     */
    private fun linear(palette: FloatArray, o: Int, row: Int, col: Int): Double = palette[o + col * 3 + row].toDouble()

    // cofactor matrix == det(R)·R⁻ᵀ with det(R) > 0 (sliceValid runs first)
    private fun cofactor(palette: FloatArray, o: Int, cof: DoubleArray) {
        val m00 = linear(palette, o, 0, 0); val m01 = linear(palette, o, 0, 1); val m02 = linear(palette, o, 0, 2)
        val m10 = linear(palette, o, 1, 0); val m11 = linear(palette, o, 1, 1); val m12 = linear(palette, o, 1, 2)
        val m20 = linear(palette, o, 2, 0); val m21 = linear(palette, o, 2, 1); val m22 = linear(palette, o, 2, 2)
        // cof is stored row-major, matching how deform multiplies it against (nx, ny, nz).
        cof[0] = m11 * m22 - m12 * m21; cof[1] = m12 * m20 - m10 * m22; cof[2] = m10 * m21 - m11 * m20
        cof[3] = m02 * m21 - m01 * m22; cof[4] = m00 * m22 - m02 * m20; cof[5] = m01 * m20 - m00 * m21
        cof[6] = m01 * m12 - m02 * m11; cof[7] = m02 * m10 - m00 * m12; cof[8] = m00 * m11 - m01 * m10
    }

    /**
     * Packs `(size + 1)` mat4 columns into `out`: slot 0 identity, slot 1+i the
     * transform of segment i. False when any referenced transform is missing or
     * inverse-unsafe, or when `out` is too small.
     */
    fun packBones(palette: FloatArray, segments: StageMeshSegments, out: FloatArray): Boolean {
        if (!sliceValid(palette, segments)) return false
        // Two segments need at least 48 floats, the identity plus two 4x4 blocks; floats beyond
        // that are left untouched.
        if (out.size < (segments.size.toLong() + 1) * MATRIX_FLOATS) return false
        out.fill(0f, 0, MATRIX_FLOATS)
        out[0] = 1f; out[5] = 1f; out[10] = 1f; out[15] = 1f // bone 0 stays identity
        for (segment in 0 until segments.size) {
            val o = (segments.first + segment) * SEGMENT_FLOATS
            val slot = (segment + 1) * MATRIX_FLOATS
            for (column in 0 until 4) {
                // Each 3-float palette column becomes the top of a 4-float column, with w set to 0
                // for the linear columns and 1 for the translation column.
                for (row in 0 until 3) out[slot + column * 4 + row] = palette[o + column * 3 + row]
                out[slot + column * 4 + 3] = if (column == 3) 1f else 0f
            }
        }
        return true
    }
}
