/*
 * Drives a brief exhaust flash per stage. Each new simulation tick with a large enough afterfire
 * amount restarts a burst, whose age then advances by frame time. Every update rewrites the
 * per-jet scale, opacity and light arrays, which the caller reads after it returns. One visible
 * jet gets full gain while the rest use SIDE_GAIN, and reduced motion holds length, phase seeds,
 * shader time and light at neutral values. The companion helpers turn these scales into
 * column-major 4x4 jet matrices, either from a point and direction or from a node's world matrix,
 * and place the jet light.
 */
package io.elvero.enginesimulator.app

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Short afterfire burst over a stage's exhaust jets, with one emphasized jet per burst.
 */
internal class StageAfterfire(
    val jetCount: Int,
    initialTick: Long,
    reduceMotion: Boolean,
) {
    private var lastTick = initialTick
    /**
     * Starting at 1.0 with zero duration keeps the instance inactive until the first burst.
     */
    private var age = 1.0
    private var duration = 0.0
    private var strength = 0.0
    private var length = 0.0
    /**
     * Emphasized jet index; it stays unchanged on a burst where no outlet is visible.
     */
    var bank = 0
        private set
    /**
     * Read at burst start for length and seeds, but on every update for time, calm, impulse, pulse
     * and light.
     */
    var reduced = reduceMotion

    /** Marks [tick] as already seen so it starts no burst. */
    fun syncTick(tick: Long) {
        // Bursts start only when a tick differs from lastTick, so an update with this same tick
        // starts none.
        lastTick = tick
    }

    var active = false
        private set

    /** Shader inputs; held neutral under reduced motion. */
    var time = 0.0f
        private set
    var calm = 0.0f
        private set
    var impulse = 0.0f
        private set

    /** Per-jet x/y/z scales (three entries per jet) and opacities, reused every frame. */
    val outerScale = DoubleArray(jetCount * 3)
    val innerScale = DoubleArray(jetCount * 3)
    val outerOpacity = FloatArray(jetCount)
    val innerOpacity = FloatArray(jetCount)
    val seed = FloatArray(jetCount)
    /** Per-jet light intensity; zero under reduced motion. */
    val lightIntensity = FloatArray(jetCount)

    fun update(
        dt: Double,
        tick: Long,
        amount: Double,
        exhaust: Int,
        paused: Boolean,
        outletVisible: (Int) -> Boolean,
    ): Boolean {
        val wasActive = active
        if (tick != lastTick) {
            lastTick = tick
            // Paused frames, tick 0 and amounts below 0.08 consume the tick without starting a
            // burst.
            if (!paused && tick > 0 && amount >= 0.08) {
                age = 0.0
                strength = min(1.0, amount)
                // Example: amount 0.5 gives strength 0.5, a 0.14 s burst and, for exhaust 1, a
                // length of 0.58 × 0.7 = 0.406.
                duration = 0.075 + strength * 0.13
                length = if (reduced) 0.055 else pipeLength(exhaust) * (0.4 + strength * 0.6)
                var visible = 0
                for (i in 0 until jetCount) if (outletVisible(i)) visible++
                // The emphasized jet cycles through the visible outlets from tick to tick.
                var selected = (tick.mod(max(1, visible).toLong())).toInt()
                for (i in 0 until jetCount) {
                    if (!outletVisible(i)) continue
                    if (selected-- == 0) { bank = i; break }
                }
                for (i in 0 until jetCount) {
                    // Per-jet phase seed.
                    seed[i] = if (reduced) 0f else ((tick * 1.618 + i * 2.37) % 31.0).toFloat()
                }
            }
        }
        if (paused) {
            // Pausing pushes age past every possible duration (at most 0.205), ending any burst at
            // once.
            age = 1.0
        } else {
            age += max(0.0, dt)
        }
        active = age < duration
        // fade falls linearly from 1 to 0 over the burst (age 0.07 of 0.14 gives 0.5); core is a
        // sharp flash, about 0.33 at 0.02 s.
        val fade = 1.0 - if (active) age / duration else 1.0
        val core = if (active) exp(-age * 55.0) else 0.0
        time = if (reduced) 0f else age.toFloat()
        calm = if (reduced) 1f else 0f
        impulse = if (reduced) 0f else core.toFloat()
        for (i in 0 until jetCount) {
            // SIDE_GAIN is used for the jets that are not emphasized.
            val select = if (i == bank) 1.0 else SIDE_GAIN
            val pulse = if (reduced) 1.0 else 0.94 + sin(age * 137.0 + i * 2) * 0.06
            outerScale[i * 3] = (0.025 + strength * 0.033) * select * pulse
            outerScale[i * 3 + 1] = (fade.pow(0.9) * 0.82 + 0.18) * length * select * pulse
            outerScale[i * 3 + 2] = outerScale[i * 3]
            innerScale[i * 3] = outerScale[i * 3] * 0.48
            innerScale[i * 3 + 1] = outerScale[i * 3 + 1] * (0.4 + 0.32 * core)
            innerScale[i * 3 + 2] = innerScale[i * 3]
            outerOpacity[i] = ((0.86 * fade.pow(1.25)) * select).toFloat()
            innerOpacity[i] = ((0.98 * fade.pow(1.25)) * select).toFloat()
            lightIntensity[i] = if (reduced) 0f else (strength * fade.pow(1.25) * (2.6 + core * 0.6) * select).toFloat()
        }
        // Also reporting wasActive hands the caller the frame where the burst ends, when opacity
        // and light have just dropped to zero.
        return active || wasActive
    }

    companion object {
        /**
         * Standard sRGB-to-linear transfer: c / 12.92 below 0.04045, else ((c + 0.055) /
         * 1.055)^2.4.
         */
        private fun srgbToLinear(c: Double): Float =
            (if (c < 0.04045) c * 0.0773993808 else (c * 0.9478672986 + 0.0521327014).pow(2.4)).toFloat()
        /** Light colour in linear space. */
        val LIGHT_COLOR_LINEAR = floatArrayOf(1f, srgbToLinear(0.5490196078431373), srgbToLinear(0.23137254901960785))
        const val SIDE_GAIN = 0.65
        const val LIGHT_DISTANCE = 1.5f
        /** Offset of the light anchor along the node's Y axis. */
        const val LIGHT_OFFSET = 0.08

        /** Base jet length per exhaust type. */
        fun pipeLength(exhaust: Int) = when (exhaust) { 1 -> 0.58; 2 -> 0.34; else -> 0.25 }

        /**
         * Reads a point at position[at..at+2] and a direction at position[at+3..at+5]. It writes a
         * column-major matrix that maps local +Y onto that direction, scales the columns by sx, sy
         * and sz, and translates to the point.
         */
        fun jetMatrix(
            position: FloatArray,
            at: Int,
            sx: Double,
            sy: Double,
            sz: Double,
            out: FloatArray,
        ) {
            val px = position[at].toDouble()
            val py = position[at + 1].toDouble()
            val pz = position[at + 2].toDouble()
            val rawX = position[at + 3].toDouble()
            val rawY = position[at + 4].toDouble()
            val rawZ = position[at + 5].toDouble()
            val length = kotlin.math.sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ)
            val dx: Double
            val dy: Double
            val dz: Double
            if (length > 0.0) {
                dx = rawX / length
                dy = rawY / length
                dz = rawZ / length
            } else {
                // A zero direction falls back to +Y, which yields an unrotated matrix, e.g.
                // diagonal sx, sy, sz.
                dx = 0.0
                dz = 0.0
                dy = 1.0
            }
            // Shortest-arc rotation taking +Y onto the jet direction: (up x dir, 1 + up . dir).
            var qx = dz
            val qy = 0.0
            var qz: Double
            var qw = dy + 1.0
            // Near -Y both the cross product and w vanish, so normalising them would divide by
            // about zero.
            if (qw < 1.0e-8) {
                // Direction is -Y: half turn about Z.
                qw = 0.0
                qx = 0.0
                qz = 1.0
            } else {
                qz = -dx
            }
            val ql = kotlin.math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw)
            val nx = qx / ql; val ny = qy / ql; val nz = qz / ql; val nw = qw / ql
            val x2 = nx + nx; val y2 = ny + ny; val z2 = nz + nz
            val xx = nx * x2; val xy = nx * y2; val yy = ny * y2
            val yz = ny * z2; val zz = nz * z2
            val wx = x2 * nw; val wy = y2 * nw; val wz = nw * z2
            val xz = nx * z2
            // Each group of four entries is one column: a rotation column times its scale, and
            // finally the translation with w = 1.
            out[0] = ((1.0 - (yy + zz)) * sx).toFloat(); out[1] = ((xy + wz) * sx).toFloat(); out[2] = ((xz - wy) * sx).toFloat(); out[3] = 0f
            out[4] = ((xy - wz) * sy).toFloat(); out[5] = ((1.0 - (xx + zz)) * sy).toFloat(); out[6] = ((yz + wx) * sy).toFloat(); out[7] = 0f
            out[8] = ((xz + wy) * sz).toFloat(); out[9] = ((yz - wx) * sz).toFloat(); out[10] = ((1.0 - (xx + yy)) * sz).toFloat(); out[11] = 0f
            out[12] = px.toFloat(); out[13] = py.toFloat(); out[14] = pz.toFloat(); out[15] = 1f
        }

        /** Writes the node's origin moved by [LIGHT_OFFSET] along its Y axis. */
        fun anchorLightPosition(nodeWorld: FloatArray, node: Int, out: FloatArray): Boolean {
            val at = node * 16
            // Out-of-range nodes leave out untouched and report false.
            if (node < 0 || at + 16 > nodeWorld.size) return false
            for (axis in 0..2) {
                // Entries 4..6 are the node's Y axis column and entries 12..14 its origin.
                out[axis] = nodeWorld[at + 4 + axis] * LIGHT_OFFSET.toFloat() + nodeWorld[at + 12 + axis]
            }
            return true
        }

        /** Copies the node's world matrix with its X, Y and Z axes scaled. */
        fun anchorJetMatrix(
            nodeWorld: FloatArray,
            node: Int,
            sx: Double,
            sy: Double,
            sz: Double,
            out: FloatArray,
        ): Boolean {
            val at = node * 16
            if (node < 0 || at + 16 > nodeWorld.size) return false
            for (axis in 0..3) {
                out[axis] = (nodeWorld[at + axis] * sx).toFloat()
                out[axis + 4] = (nodeWorld[at + 4 + axis] * sy).toFloat()
                out[axis + 8] = (nodeWorld[at + 8 + axis] * sz).toFloat()
                // The translation column, including its w entry, is copied unscaled.
                out[axis + 12] = nodeWorld[at + 12 + axis]
            }
            return true
        }
    }
}
