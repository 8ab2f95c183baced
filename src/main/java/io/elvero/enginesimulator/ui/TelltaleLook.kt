package io.elvero.enginesimulator.ui

import androidx.annotation.StringRes
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.DashMidState
import io.elvero.enginesimulator.cockpit.TelltaleKind
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTFontDesign
import io.elvero.enginesimulator.design.DTTypography

object TelltaleLook {
    // Telltale on-state colours.
    val cold = DTColor(0x6F9DFF)
    val red = DTColor(0xFF5A3C)
    val amber = DTColor(0xF2B544)
    val off = DTColor(0x4A5553)         // Lamp colour when the bulb is out.
    val cut = DTColor(0x1A1209)         // Colour of the cut-out marks.

    // Row geometry: lamp size and spacing between lamps.
    const val SIZE = 12.0
    const val GAP = 3.0
    /**
     * With the six kinds handled in onColor, the row is 6 × 12 + 5 × 3 = 87.0 wide; adding a kind
     * widens it by SIZE + GAP.
     */
    val ROW_WIDTH: Double get() = TelltaleKind.entries.size * SIZE + (TelltaleKind.entries.size - 1) * GAP

    // Label type: 10.6 heavy monospaced, -0.06 em tracking.
    val textType = DTTypography(10.6, 800, null, -0.636, DTFontDesign.MONOSPACED)

    /**
     * This has no else branch, so a new TelltaleKind will not compile until it is added here, in
     * nameRes and in shapes.
     */
    fun onColor(kind: TelltaleKind): DTColor = when (kind) {
        TelltaleKind.COLD -> cold
        TelltaleKind.BATTERY, TelltaleKind.OIL -> red
        TelltaleKind.ENGINE, TelltaleKind.CLUTCH, TelltaleKind.LAUNCH -> amber
    }

    // Lit colour, or the OFF stroke when the bulb is out.
    fun color(kind: TelltaleKind, on: Boolean): DTColor = if (on) onColor(kind) else off

    // String resource naming the telltale.
    @StringRes
    fun nameRes(kind: TelltaleKind): Int = when (kind) {
        TelltaleKind.COLD -> R.string.cluster_telltale_cold
        TelltaleKind.BATTERY -> R.string.cluster_telltale_battery
        TelltaleKind.OIL -> R.string.cluster_telltale_oil
        TelltaleKind.ENGINE -> R.string.cluster_telltale_engine
        TelltaleKind.CLUTCH -> R.string.cluster_telltale_clutch
        TelltaleKind.LAUNCH -> R.string.cluster_telltale_launch
    }

    // Paint modes for a shape.
    enum class Paint { LINE, FILL, CUT, TEXT }

    // Icon primitives, in units of the VIEW_BOX square.
    sealed interface Shape { val paint: Paint }

    /**
     * d uses SVG path syntax in VIEW_BOX units; with no paint given it is stroked as a LINE.
     */
    data class PathShape(val d: String, override val paint: Paint = Paint.LINE) : Shape

    data class RectShape(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val radius: Double,
        override val paint: Paint,
        // Optional rotation around a pivot (degrees).
        val rotation: Rotation? = null,
    ) : Shape

    data class CircleShape(val cx: Double, val cy: Double, val r: Double, override val paint: Paint) : Shape

    data class TextShape(val text: String, val x: Double, val y: Double) : Shape {
        /**
         * The paint is fixed, so text can never be given a line, fill or cut paint.
         */
        override val paint: Paint get() = Paint.TEXT
    }

    /**
     * The pivot is in VIEW_BOX units. CLUTCH pivots at its rectangle's centre: 5.6 + 6.6/2 = 8.9
     * and 7.6 + 3.0/2 = 9.1.
     */
    data class Rotation(val degrees: Double, val cx: Double, val cy: Double)

    const val STROKE_WIDTH = 1.2

    const val VIEW_BOX = 14.0

    // Blur radius of the glow around a lit lamp.
    const val GLOW_SIGMA = 3.0

    /**
     * In each list, a CUT shape comes after the fill it cuts into.
     */
    fun shapes(kind: TelltaleKind): List<Shape> = when (kind) {
        // COLD — thermometer.
        TelltaleKind.COLD -> listOf(
            PathShape("M7 1.5v7"),
            PathShape("M5.6 3.5H7M5.6 5.5H7"),
            CircleShape(7.0, 9.6, 1.8, Paint.FILL),
            PathShape("M1.5 12.6c1-.8 2-.8 3 0s2 .8 3 0 2-.8 3 0 2 .8 2.5.4"),
        )
        // BATTERY.
        TelltaleKind.BATTERY -> listOf(
            RectShape(1.5, 4.0, 11.0, 7.5, 1.0, Paint.FILL),
            PathShape("M3.5 4V2.6M10.5 4V2.6"),
            // The +/- marks are cut out of the fill.
            PathShape("M3.6 7.7h2M4.6 6.7v2M8.4 7.7h2", Paint.CUT),
        )
        // OIL — oil can with a drop.
        TelltaleKind.OIL -> listOf(
            PathShape("M1.5 6.5h2.2l1-1.2h3.6l1.2 1.4 3-1.6-2.6 4.6H3.5L1.5 8z", Paint.FILL),
            PathShape("M12.3 9.6c0 .7-.4 1.2-.9 1.2s-.9-.5-.9-1.2.9-1.8.9-1.8.9 1.1.9 1.8z", Paint.FILL),
            PathShape("M5.6 5.3V4M4.6 4h2"),
        )
        // ENGINE — engine block fill.
        TelltaleKind.ENGINE -> listOf(
            PathShape("M3.2 5h1.6V3.6h4V5h1.4l1 1.4h1.3V10h-1.3l-1 1.4H4.6L3.2 10H1.5V6.4h1.7z", Paint.FILL),
        )
        // CLUTCH.
        TelltaleKind.CLUTCH -> listOf(
            PathShape("M4 1.8l3.6 6.4"),
            RectShape(5.6, 7.6, 6.6, 3.0, 1.0, Paint.FILL, Rotation(-20.0, 8.9, 9.1)),
            PathShape("M1.6 12.6h10.8"),
        )
        // LAUNCH — "LC" text.
        TelltaleKind.LAUNCH -> listOf(TextShape("LC", 7.0, 7.3))
    }

    // Reads the derived telltale sets; it does not derive them.
    fun on(kind: TelltaleKind, state: DashMidState): Boolean = kind in state.telltalesOn

    /**
     * This reads only telltalesBlink and does not check telltalesOn.
     */
    fun blinks(kind: TelltaleKind, state: DashMidState): Boolean = kind in state.telltalesBlink
}
