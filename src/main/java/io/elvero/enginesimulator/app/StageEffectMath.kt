/*
 * Double-precision helpers for easing and for column-major 4x4 matrices, where element (row,
 * column) sits at column * 4 + row. The matrix methods write into arrays the caller passes in and
 * allocate nothing themselves. widen copies a float matrix into doubles for the product, inverse
 * and point transform to use.
 */
package io.elvero.enginesimulator.app

import kotlin.math.max
import kotlin.math.min

// Column-major 4x4 matrix math in double precision.
internal object StageEffectMath {
    // Polynomial smoothstep of x between edge0 and edge1.
    fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
        // With edge0 == edge1 the division gives ±infinity or NaN; clamp01
        // resolves ±infinity to 0 or 1 and propagates NaN.
        val clamped = clamp01((x - edge0) / (edge1 - edge0))
        // This is the cubic 3t² − 2t³ on the clamped ratio. For edges 0 and 10 with x = 2.5, t is
        // 0.25 and the result is 0.0625 × 2.5 = 0.15625. With x = 5 the result is exactly 0.5.
        return clamped * clamped * (3.0 - 2.0 * clamped)
    }

    // Clamps to [0, 1]. NaN propagates.
    fun clamp01(x: Double): Double = min(1.0, max(0.0, x))

    // out = a * b, all column-major 4x4.
    fun multiply(a: DoubleArray, b: DoubleArray, out: DoubleArray) {
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0.0
                // Each entry is row `row` of a dotted with column `column` of b. `out` must be a
                // separate array from a and b, because entries are overwritten while the loops
                // still read them.
                for (k in 0 until 4) sum += a[k * 4 + row] * b[column * 4 + k]
                out[column * 4 + row] = sum
            }
        }
    }

    fun widen(source: FloatArray, offset: Int, out: DoubleArray) {
        // `source` must hold at least offset + 16 floats.
        for (element in 0 until 16) out[element] = source[offset + element].toDouble()
    }

    // Full 4x4 inverse (general input, not rigid-body). Returns false when the
    // matrix is singular or its determinant is not finite.
    fun invert(m: DoubleArray, out: DoubleArray): Boolean {
        val a00 = m[0]; val a01 = m[1]; val a02 = m[2]; val a03 = m[3]
        val a10 = m[4]; val a11 = m[5]; val a12 = m[6]; val a13 = m[7]
        val a20 = m[8]; val a21 = m[9]; val a22 = m[10]; val a23 = m[11]
        val a30 = m[12]; val a31 = m[13]; val a32 = m[14]; val a33 = m[15]

        // s0..s5 are the six 2x2 minors of columns 0 and 1, and c0..c5 are those of columns 2 and
        // 3. The determinant is their Laplace expansion, pairing each minor with its complementary
        // one.
        val s0 = a00 * a11 - a10 * a01
        val s1 = a00 * a12 - a10 * a02
        val s2 = a00 * a13 - a10 * a03
        val s3 = a01 * a12 - a11 * a02
        val s4 = a01 * a13 - a11 * a03
        val s5 = a02 * a13 - a12 * a03

        val c5 = a22 * a33 - a32 * a23
        val c4 = a21 * a33 - a31 * a23
        val c3 = a21 * a32 - a31 * a22
        val c2 = a20 * a33 - a30 * a23
        val c1 = a20 * a32 - a30 * a22
        val c0 = a20 * a31 - a30 * a21

        val determinant = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0
        // This returns before any write, so `out` keeps its old contents when the inverse fails,
        // including when overflow gives NaN or infinity.
        if (determinant == 0.0 || !determinant.isFinite()) return false

        // Each entry is an adjugate cofactor built from the same minors and scaled by 1/det. For
        // diagonal (2, 2, 2, 1), det is 8, out[0] is 2·2/8 = 0.5 and out[15] is 2·4/8 = 1.
        val inverseDeterminant = 1.0 / determinant
        out[0] = (a11 * c5 - a12 * c4 + a13 * c3) * inverseDeterminant
        out[1] = (-a01 * c5 + a02 * c4 - a03 * c3) * inverseDeterminant
        out[2] = (a31 * s5 - a32 * s4 + a33 * s3) * inverseDeterminant
        out[3] = (-a21 * s5 + a22 * s4 - a23 * s3) * inverseDeterminant
        out[4] = (-a10 * c5 + a12 * c2 - a13 * c1) * inverseDeterminant
        out[5] = (a00 * c5 - a02 * c2 + a03 * c1) * inverseDeterminant
        out[6] = (-a30 * s5 + a32 * s2 - a33 * s1) * inverseDeterminant
        out[7] = (a20 * s5 - a22 * s2 + a23 * s1) * inverseDeterminant
        out[8] = (a10 * c4 - a11 * c2 + a13 * c0) * inverseDeterminant
        out[9] = (-a00 * c4 + a01 * c2 - a03 * c0) * inverseDeterminant
        out[10] = (a30 * s4 - a31 * s2 + a33 * s0) * inverseDeterminant
        out[11] = (-a20 * s4 + a21 * s2 - a23 * s0) * inverseDeterminant
        out[12] = (-a10 * c3 + a11 * c1 - a12 * c0) * inverseDeterminant
        out[13] = (a00 * c3 - a01 * c1 + a02 * c0) * inverseDeterminant
        out[14] = (-a30 * s3 + a31 * s1 - a32 * s0) * inverseDeterminant
        out[15] = (a20 * s3 - a21 * s1 + a22 * s0) * inverseDeterminant
        return true
    }

    // Affine transform of a point (w = 1).
    fun transformPoint(m: DoubleArray, x: Double, y: Double, z: Double, out: DoubleArray) {
        // The fourth row of m is never read, so there is no perspective divide. Entries m[12..14]
        // add the translation.
        out[0] = m[0] * x + m[4] * y + m[8] * z + m[12]
        out[1] = m[1] * x + m[5] * y + m[9] * z + m[13]
        out[2] = m[2] * x + m[6] * y + m[10] * z + m[14]
    }
}
