package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.design.DTTypography
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Geometry and colours of the tachometer face, centred at ([CX], [CY]).
 *
 * Geometry is in pure functions ([angle], [ticks], [labels]); the digital box,
 * readout positions and fonts come from the design tokens.
 */
internal object TachDialLook {

    const val CX = 100.0
    const val CY = 84.0
    const val LABEL_RADIUS = 48.0
    const val MAJOR_RPM = 1000
    const val TICK_RPM = 500

    val DIGITAL_BOX_X = DTDash.Tach.digitalBox[0].toDouble()
    val DIGITAL_BOX_Y = DTDash.Tach.digitalBox[1].toDouble()
    val DIGITAL_BOX_WIDTH = DTDash.Tach.digitalBox[2].toDouble()
    val DIGITAL_BOX_HEIGHT = DTDash.Tach.digitalBox[3].toDouble()
    val digitalAt = DTDash.Tach.digitalAt
    val unitAt = DTDash.Tach.unitAt
    const val DIGITAL_BOX_RADIUS = 5.0
    const val FACE_STROKE_WIDTH = 1.5
    const val DIGITAL_BOX_STROKE_WIDTH = 1.0
    const val MAJOR_TICK_WIDTH = 2.0
    const val MINOR_TICK_WIDTH = 1.0

    val faceStroke: DTColor = DTColor(0x3F4547)
    val innerStroke: DTColor = DTColor(0x22292C)
    val majorTick: DTColor = DTColor(0xD6DBD9)
    val minorTick: DTColor = DTColor(0x727C7E)
    val red: DTColor = DTColor(0xF26345)
    val limiterRed: DTColor = DTColor(0xFF7A5C)
    val hubFill: DTColor = DTColor(0x4E5556)
    val hubStroke: DTColor = DTColor(0x7F8786)
    val hubDot: DTColor = DTColor(0x252B2D)

    val digitalBox: DTColor = DTDash.Tach.digitalBoxFill
    val digitalBoxStroke: DTColor = DTDash.Tach.digitalBoxStroke
    val digitalLimiterInk: DTColor = DTDash.Tach.digitalLimiter

    /** Fixed sweep geometry — the dial never rescales with redline. */
    fun angle(rpm: Double, max: Double): Double {
        // A non-positive max would divide by zero or flip the sweep, so the needle rests at the
        // start of the dial.
        if (max <= 0) return -120.0
        // The sweep runs from -120° to +120° over 240°. For example, 3000 rpm of a 6000 max gives
        // 0°, straight up.
        return -120.0 + 240.0 * (rpm / max).coerceIn(0.0, 1.0)
    }

    /** Polar → cartesian on the face (12 o'clock = 0°). */
    fun polar(radius: Double, degrees: Double): Pair<Double, Double> {
        val rad = Math.toRadians(degrees)
        // Screen y grows downward, so cos is subtracted to put 0° at 12 o'clock.
        return (CX + radius * sin(rad)) to (CY - radius * cos(rad))
    }

    /**
     * Rounds to two decimals, so 12.3456 becomes 12.35.
     */
    private fun fixed(v: Double) = (v * 100).roundToLong() / 100.0

    /**
     * A max of 7200 gives 14, so the ticks run from 0 to 7000 rpm. The -1 makes 0..-1 empty, so a
     * non-positive max draws no ticks or labels.
     */
    fun steps(max: Double): Int =
        if (max > 0) floor(max / TICK_RPM).toInt() else -1

    data class Tick(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val major: Boolean,
        val red: Boolean,
    )

    fun ticks(max: Double, redlineRpm: Double): List<Tick> =
        (0..steps(max)).map { i ->
            val r = i * TICK_RPM.toDouble()
            /**
             * Even indices fall on whole MAJOR_RPM multiples, because a major step is two tick
             * steps.
             */
            val major = i % 2 == 0
            val a = angle(r, max)
            val (x1, y1) = polar(70.0, a)
            val (x2, y2) = polar(if (major) 60.0 else 64.0, a)
            Tick(fixed(x1), fixed(y1), fixed(x2), fixed(y2), major, r >= redlineRpm)
        }

    data class Label(val text: String, val x: Double, val y: Double, val red: Boolean)

    /** Numbered only every [labelStepRpm]; unnumbered ticks stay unlabelled. */
    fun labels(max: Double, redlineRpm: Double, labelStepRpm: Double): List<Label> {
        /**
         * The negated test also rejects NaN, which `<=` would let through to rem.
         */
        if (!(labelStepRpm > 0.0)) return emptyList()
        /**
         * With a 2000 step, only 0, 2000, 4000 and so on are numbered.
         */
        return (0..steps(max)).filter { i -> i % 2 == 0 && (i * TICK_RPM.toDouble()).rem(labelStepRpm) == 0.0 }
            .map { i ->
                val r = i * TICK_RPM.toDouble()
                val (x, y) = polar(LABEL_RADIUS, angle(r, max))
                // The text is thousands of rpm, so index 6 (3000 rpm) reads "3".
                Label((i / 2).toString(), fixed(x), fixed(y), r >= redlineRpm)
            }
    }

    /**
     * A face text element at its design size; [large] sets its size to 17.
     */
    fun type(role: Text, large: Boolean): DTTypography {
        val base = when (role) {
            Text.NUMBER -> DTDash.Tach.num
            Text.DIGITAL -> DTDash.Tach.digital
            Text.UNIT -> DTDash.Tach.unit
        }
        return if (large) base.copy(17.0) else base
    }

    /** A face text role; [type] resolves it to its design token. */
    enum class Text { NUMBER, DIGITAL, UNIT }
}
