package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.SpeedDisplay
import io.elvero.enginesimulator.design.DTColor
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Look + value logic of the circular speed dial: a single sweeping speed-only
 * gauge (analog dial + optional digital readout).
 */
object SpeedDialLook {
    data class Tick(
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
        val major: Boolean,
    )

    data class Label(
        val text: String,
        val x: Double,
        val y: Double,
    )

    // --- Geometry (arc centre 100,84) ---------------------------------------
    const val CX = 100.0
    const val CY = 84.0

    // --- Colours -------------------------------------------------------------
    val faceStroke = DTColor(0x3F4547)
    val innerStroke = DTColor(0x22292C)
    val majorTick = DTColor(0xD6DBD9)
    val minorTick = DTColor(0x727C7E)
    val hubFill = DTColor(0x4E5556)
    val hubStroke = DTColor(0x7F8786)
    val hubDot = DTColor(0x252B2D)
    val digitalBox = DTColor(0x222A29)
    val digitalBoxStroke = DTColor(0x39433F)
    val unitInk = DTColor(0x8F9998)

    // --- Sweep ---------------------------------------------------------------
    const val MAJOR_KPH = 40 // major tick every 40 KPH
    const val TICK_KPH = 20
    const val LABEL_KPH = 80

    /** Largest value the digital readout shows. */
    const val DIGITAL_MAX_KPH = 999L

    const val FACE_STROKE_WIDTH = 1.5
    const val MAJOR_TICK_WIDTH = 2.0
    const val MINOR_TICK_WIDTH = 1.0

    const val LABEL_FONT = 15.17
    const val TRACKING = -0.14

    /** Logical text faces used by the vector dial. */
    enum class Text(val size: Double, val largeSize: Double, val weight: Int) {
        NUMBER(15.17, 17.0, 700),
        DIGITAL(16.0, 17.0, 700),
        UNIT(15.17, 17.0, 600),
        ;

        fun size(large: Boolean): Double = if (large) largeSize else size
    }

    // Narrow or short windows use the large text sizes.
    fun largeText(
        windowWidth: Double,
        windowHeight: Double,
    ): Boolean = windowWidth <= 374.0 || windowHeight <= 780.0

    // --- Needle sweep (polar about (CX,CY); 0 KPH = -120°, max KPH = +120°) ---
    fun angle(
        kph: Double,
        max: Double,
    ): Double {
        // A non-positive max would divide by zero, so the needle rests at −120°, the zero-speed
        // angle.
        if (max <= 0) return 240.0 - 360.0
        // Clamped, so overspeed pins at +120° and negative speed at −120°; for example, 100 of 200
        // KPH gives 0°, straight up.
        val f = (kph / max).coerceIn(0.0, 1.0)
        return f * 240.0 - 120.0
    }

    fun polar(
        radius: Double,
        degrees: Double,
    ): Pair<Double, Double> {
        val r = Math.toRadians(degrees)
        // 0° points up and angles grow clockwise; y is subtracted because screen y grows downward,
        // so polar(70, 0) is (100, 14).
        return Pair(CX + radius * sin(r), CY - radius * cos(r))
    }

    /**
     * Rounds to two decimals, for example 12.345678 becomes 12.35.
     */
    private fun fixed(value: Double): Double = (value * 100.0).roundToLong() / 100.0

    /** Minor tick every [TICK_KPH] KPH; the major is every [MAJOR_KPH] KPH. */
    fun ticks(max: Double): List<Tick> {
        val out = ArrayList<Tick>()
        if (max <= 0) return out
        var v = 0
        // The small tolerance keeps the final tick when max sits a hair under a multiple of 20.
        while (v <= max + 1.0e-9) {
            val major = v % MAJOR_KPH == 0
            val a = angle(v.toDouble(), max)
            val (x1, y1) = polar(70.0, a)
            // Ticks run inward from radius 70, with majors reaching 60 and minors 64; every second
            // tick is major because 40 is twice 20.
            val (x2, y2) = polar(if (major) 60.0 else 64.0, a)
            out.add(Tick(fixed(x1), fixed(y1), fixed(x2), fixed(y2), major))
            v += TICK_KPH
        }
        return out
    }

    /** SpeedDial labels are every [LABEL_KPH] KPH at the dial's own face offset. */
    fun labels(max: Double): List<Label> {
        val out = ArrayList<Label>()
        if (max <= 0) return out
        var v = 0
        while (v <= max + 1.0e-9) {
            val text = v.toString()
            val a = angle(v.toDouble(), max)
            val radius = labelRadius(text, a)
            val (x, y) = polar(radius, a)
            out.add(Label(text, fixed(x), fixed(y)))
            v += LABEL_KPH
        }
        return out
    }

    fun labelRadius(
        text: String,
        degrees: Double,
    ): Double {
        val r = Math.toRadians(degrees)
        // Half the label's extent along the radius, from its estimated width and height.
        val halfSpan =
            kotlin.math.abs(sin(r)) * text.length * 0.6 * LABEL_FONT / 2.0 +
                kotlin.math.abs(cos(r)) * 0.7 * LABEL_FONT / 2.0
        // Capped at 48. At the top, halfSpan is 0.7 × 15.17 / 2 ≈ 5.31, so 58 − 5.31 ≈ 52.7 is
        // capped to 48. At 90° for "160", halfSpan is 3 × 0.6 × 15.17 / 2 ≈ 13.65, giving about
        // 44.35.
        return kotlin.math.min(48.0, 58.0 - halfSpan)
    }

    /**
     * The digital readout digits: `—` when not running or no data, else the
     * whole number 0–[DIGITAL_MAX_KPH].
     */
    fun digital(
        running: Boolean,
        kph: Double?,
    ): String =
        if (!running || kph == null || kph.isNaN()) {
            "\u2014"
        } else {
            // Rounded before clamping, so negative speeds show 0, and anything above 999,
            // including infinity, shows 999.
            kph.roundToLong().coerceIn(0L, DIGITAL_MAX_KPH).toString()
        }

    /** Spoken/TalkBack KPH value. */
    fun spoken(
        running: Boolean,
        kph: Double?,
    ): String = SpeedDisplay.format(if (running) kph else null)
}
