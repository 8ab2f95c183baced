/*
 * Generates a 64×64 grayscale byte image of tileable value noise. Each pixel sums three octaves
 * with periods 8, 16 and 32, weighted 0.6, 0.3 and 0.1. Each octave blends hashed lattice values
 * that wrap at its period, so opposite edges of the image match.
 */
package io.elvero.enginesimulator.app

import kotlin.math.floor

object CombustionNoise {
    const val SIZE: Int = 64

    fun bytes(): ByteArray {
        val pixels = ByteArray(SIZE * SIZE)
        for (y in 0 until SIZE) {
            val v = y / SIZE.toDouble()
            for (x in 0 until SIZE) {
                val u = x / SIZE.toDouble()
                val value =
                    value(u, v, 8, 1) * 0.6 +
                        value(u, v, 16, 2) * 0.3 +
                        value(u, v, 32, 3) * 0.1
                // Rounds to 0..255; values above 127 become negative Byte values but keep their
                // unsigned bit pattern.
                pixels[y * SIZE + x] = floor(
                    value.coerceIn(0.0, 1.0) * 255.0 + 0.5,
                ).toInt().toByte()
            }
        }
        return pixels
    }

    private fun value(u: Double, v: Double, period: Int, seed: Int): Double {
        val scaledU = u * period
        val scaledV = v * period
        val x0 = floor(scaledU).toInt()
        val y0 = floor(scaledV).toInt()
        val fx = scaledU - x0
        val fy = scaledV - y0
        // Smoothstep easing, 3t² − 2t³, gives zero slope at lattice points, so the grid does not
        // show as creases.
        val sampleU = fx * fx * (3.0 - 2.0 * fx)
        val sampleV = fy * fy * (3.0 - 2.0 * fy)
        val a = lattice(x0, y0, period, seed)
        val b = lattice(x0 + 1, y0, period, seed)
        val c = lattice(x0, y0 + 1, period, seed)
        val d = lattice(x0 + 1, y0 + 1, period, seed)
        return (a + (b - a) * sampleU) * (1.0 - sampleV) + (c + (d - c) * sampleU) * sampleV
    }

    private fun lattice(x: Int, y: Int, period: Int, seed: Int): Double {
        // Wrapping coordinates into 0..period-1 makes lattice column 8 at period 8 reuse column 0,
        // which is what makes the texture tile.
        val lx = ((x % period) + period) % period
        val ly = ((y % period) + period) % period
        var hash = lx * 374_761_393 + ly * 668_265_263 + seed * 2_147_483_647
        hash = hash xor (hash ushr 13)
        hash *= 1_274_126_177
        hash = hash xor (hash ushr 16)
        // Reads the hash as an unsigned 32-bit value and divides by its maximum, giving 0.0 to
        // 1.0.
        return hash.toUInt().toLong() / 4_294_967_295.0
    }
}
