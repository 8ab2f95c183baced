/*
 * Holds fixed styling values for the dashboard, one nested object per on-screen part, each made
 * only of read-only vals and consts with no behaviour. Several objects repeat the same numbers,
 * such as the 374 and 780 size limits, the 44 size of buttons and knob, and the 36 face height, so
 * a change meant to apply everywhere must be made in every copy. Tach positions share a horizontal
 * value of 100, half of Frame.VIEW_BOX_WIDTH, and the knob's radii and angles must stay consistent
 * with one another.
 */
package io.elvero.enginesimulator.design

// Dashboard design tokens, grouped per component.
object DTDash {
    object Tach {
        /**
         * Built from the same arguments as Speedo.num, so the two dials' numerals stay alike only
         * while both are edited together.
         */
        val num = DTTypography(15.17, 700, null, -0.14, DTFontDesign.MONOSPACED)
        /**
         * At 17.0 this is larger than num's first argument of 15.17.
         */
        const val SMALL_FONT_SIZE = 17.0

        // Digital readout.
        val digital = DTTypography(16.0, 700, null, -0.14, DTFontDesign.MONOSPACED, tabularNumbers = true)
        /**
         * A pair whose first value, 100.0, is half of Frame.VIEW_BOX_WIDTH.
         */
        val digitalAt = 100.0 to 128.0
        val digitalLimiter = DTColor(0xFF9C7E) // redlined tint

        // Unit label, placed under the digital readout.
        val unit = DTTypography(15.17, 600, null, -0.14, DTFontDesign.MONOSPACED)
        /**
         * Shares digitalAt's first value and sits 22 further along the second, 150 against 128.
         */
        val unitAt = 100.0 to 150.0
        /**
         * Read as x, y, width and height, this box is centred on digitalAt: 62 + 76 / 2 = 100 and
         * 116 + 24 / 2 = 128. Its far edge, 116 + 24 = 140, stays 10 short of unitAt's 150.
         */
        val digitalBox = listOf(62.0, 116.0, 76.0, 24.0)
        val digitalBoxFill = DTColor(0x222A29)
        val digitalBoxStroke = DTColor(0x39433F)
        const val DIGITAL_BOX_STROKE_WIDTH = 1.0
        const val DIGITAL_BOX_RADIUS = 5.0
    }

    /**
     * Repeats Tach's num, digital and unit styles. Unlike Tach, it adds unitFill and LABEL_FONT
     * but has no positions or box.
     */
    object Speedo {
        val num = DTTypography(15.17, 700, null, -0.14, DTFontDesign.MONOSPACED)
        const val SMALL_FONT_SIZE = 17.0
        // Optional digital readout.
        val digital = DTTypography(16.0, 700, null, -0.14, DTFontDesign.MONOSPACED, tabularNumbers = true)
        val unit = DTTypography(15.17, 600, null, -0.14, DTFontDesign.MONOSPACED)
        val unitFill = DTColor(0x8F9998)
        /**
         * Equals the first argument of num and unit, 15.17.
         */
        const val LABEL_FONT = 15.17
        /**
         * Hold the same values as Frame.SMALL_MAX_HEIGHT and SMALL_MAX_WIDTH. Keep each pair equal
         * so both objects agree on the small layout.
         */
        const val SMALL_MAX_HEIGHT = 780.0
        const val SMALL_MAX_WIDTH = 374.0
    }

    object Frame {
        // Size limits for the small-display layout.
        const val SMALL_MAX_WIDTH = 374.0
        const val SMALL_MAX_HEIGHT = 780.0
        /**
         * The small layout narrows this from 98 to SMALL_MID_WIDTH 96 and the dial from 120 to
         * SMALL_DIAL_WIDTH 106.
         */
        const val MID_WIDTH = 98.0
        const val DIAL_WIDTH = 120.0
        /** Round-gauge diameter in the small-display layout. */
        const val SMALL_DIAL_WIDTH = 106.0
        const val SMALL_MID_WIDTH = 96.0
        const val VIEW_BOX_WIDTH = 200.0
        const val LEDS_MARGIN_BOTTOM = 4.0
        const val PADDING_TOP = 10.0
        /** Mid-display card height in layout units. */
        const val MID_HEIGHT_UNITS = 160.0
        /** Row height in layout units. */
        const val ROW_HEIGHT_UNITS = 164.0
        const val ROW_GAP = 8.0
        /**
         * 36, the same as Console.FACE_HEIGHT and Ignition.FACE.
         */
        const val CONSOLE_HEIGHT = 36.0
        const val CONSOLE_MARGIN_TOP = 6.0

        // -- The console and its side blocks --
        const val IGNITION_CAPTION_HIDE_WIDTH = 81.0
        const val CONSOLE_IGNITION_MARGIN = 8.0
        const val CONSOLE_HIGHLIGHT_WIDTH = 1.0
        const val CONSOLE_PADDING_Y = 4.0
        const val CONSOLE_GAP = 8.0
        const val CONSOLE_TOOLS_FLEX = 2.0
        const val SPORT_PLUS_NAME_HIDE_WIDTH = 115.0
        const val KNOB_NAME_HIDE_WIDTH = 79.0

        val consoleShade = DTColor(0x000000, 0.35)
        val consoleHighlight = DTColor(0xFFFFFF, 0.06)
    }

    /**
     * Battery and oil share one colour, and engine, clutch and launch share another. Led.red and
     * Led.yellow reuse those same two hex values.
     */
    object Telltale {
        val off = DTColor(0x4A5553)
        val cut = DTColor(0x1A1209)
        val cold = DTColor(0x6F9DFF)
        val battery = DTColor(0xFF5A3C)
        val oil = DTColor(0xFF5A3C)
        val engine = DTColor(0xF2B544)
        val clutch = DTColor(0xF2B544)
        val launch = DTColor(0xF2B544)
        const val SIZE = 12.0
        const val VIEW_BOX = 14.0
        const val STROKE_WIDTH = 1.2
        val text = DTTypography(10.6, 800, null, -0.636, DTFontDesign.MONOSPACED)
        const val GAP = 3.0
        const val GLOW_BLUR = 3.0
    }

    // Rev-light LED strip.
    object Led {
        val off = DTColor(0x2B3432)
        val outline = DTColor(0x3B4644)
        /** Launch-gate revs colour. */
        val launch = DTColor(0xF2B544, 0.55)
        val green = DTColor(0x7FD08A)
        val yellow = DTColor(0xF2B544)
        val red = DTColor(0xFF5A3C)
        /**
         * HEIGHT 10 exceeds CELL_HEIGHT 6 by 4.
         */
        const val HEIGHT = 10.0
        /** Segment height. */
        const val CELL_HEIGHT = 6.0
        const val CELL_RADIUS = 1.5
        /** Step count of the chase animation. */
        const val CHASE_STEPS = 5
        const val GAP = 4.4
        /**
         * Pairs with NARROW_MAX_WIDTH, which holds the same 374 as Frame.SMALL_MAX_WIDTH. Both
         * must change together if that limit moves.
         */
        const val NARROW_GAP = 4.0
        const val NARROW_MAX_WIDTH = 374.0
        /** Each LED's outline-stroke width. */
        const val OUTLINE_WIDTH = 1.0
        const val GLOW_BLUR = 5.0
    }

    // Console button face.
    object Console {
        const val DISABLED_OPACITY = 0.45
        const val FACE_HEIGHT = 36.0
        const val GAP = 5.0
        /**
         * HEIGHT 44 is FACE_HEIGHT 36 plus 8. It equals SLOT_MIN_WIDTH, Ignition.TAP and
         * Knob.SIZE.
         */
        const val HEIGHT = 44.0
        const val LABEL_HIDE_WIDTH = 63.0
        const val PADDING_X = 6.0
        const val PRESSED_OFFSET_Y = 1.0
        const val RADIUS = 8.0
        const val SLOT_GAP = 8.0
        /**
         * Slot widths span 44 to 88, where the maximum is twice the minimum.
         */
        const val SLOT_MAX_WIDTH = 88.0
        const val SLOT_MIN_WIDTH = 44.0
        val face = DTColor(0xE4E8E3, 13)
        val faceGradient = listOf(DTColor(0xFFFFFF, 8), DTColor(0x000000, 13))
        val faceShadows = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 10), true),
            DTShadow(0.0, 1.0, 2.0, 0.0, DTColor(0x000000, 68))
        )
        /**
         * Same hex as face with a larger second argument, 31 against 13.
         */
        val pressedFace = DTColor(0xE4E8E3, 31)
        val pressedShadows = listOf(DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 68), true))
    }

    // Ignition button.
    object Ignition {
        const val GAP = 6.0
        /**
         * FACE 36 is 8 smaller than TAP 44, the same gap as Console's FACE_HEIGHT and HEIGHT.
         */
        const val FACE = 36.0
        /** Hit-target size, distinct from `FACE`, the drawn face. */
        const val TAP = 44.0
        val caption = DTTypography(10.0, 600, 10.0, -0.14, DTFontDesign.SYSTEM)
        /** Rim width. */
        const val BORDER_WIDTH = 2.0
        const val DISABLED_OPACITY = 0.75
        val captionOn = DTColor(0xE4E8E3)
        const val GLYPH_SIZE = 16.0
        val border = DTColor(0x58715D)
        val offBackground = DTColor(0x3D5646)
        val onBackground = DTColor(0x241D1A)
        val crankingBackground = DTColor(0x2A3F63)
        val onGlyph = DTColor(0xFF916F)
        val crankingGlyph = DTColor(0xD7E4FB)
        val faceShadows = listOf(
            DTShadow(0.0, 2.0, 3.0, 0.0, DTColor(0x000000, 187)),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 46), true)
        )
    }

    // Gear display.
    object Mid {
        val tempEnd = DTTypography(9.0, 600, 9.0, -0.14, DTFontDesign.MONOSPACED)
        const val GEAR_SIZE = 44.0
        const val SMALL_GEAR_SIZE = 38.0
        const val NEEDLE_WIDTH = 2.0
        const val NEEDLE_HEIGHT = 10.0
        const val BORDER_WIDTH = 1.0
        const val GEAR_PREFIX_GAP = 1.0
        /**
         * Applied to GEAR_SIZE 44, this scale gives 22. Applied to SMALL_GEAR_SIZE 38, it gives
         * 19.
         */
        const val GEAR_PREFIX_SCALE = 0.5
        const val GEAR_TRACKING_EM = -0.03
        const val GEAR_WEIGHT = 600
        const val PADDING_X = 2.0
        const val PADDING_Y = 1.0
        const val RADIUS = 8.0
        const val TEMP_GAP = 2.0
        const val TEMP_HEIGHT = 12.0
        const val TICK_HEIGHT = 7.0
        const val TICK_WIDTH = 1.4
        const val TRACK_HEIGHT = 4.0
        /**
         * With tickPositions 0, 0.5 and 1, ticks fall at 0, 35 and 70 along this width.
         */
        const val TRACK_WIDTH = 70.0
        val background = DTColor(0x141A19)
        val border = DTColor(0x39433F)
        val shadows = listOf(
            DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 170), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 13))
        )
        val gearColor = DTColor(0xE8EFD8)
        val trackFill = DTColor(0x2B3432)
        val tickFill = DTColor(0xD6DBD9)
        /** Tick positions along the track, as fractions of its width. */
        val tickPositions = listOf(0.0, 0.5, 1.0)
    }

    object Settings {
        val value = DTTypography(11.0, 400, 15.4, -0.14, DTFontDesign.SYSTEM)
    }

    // Drive-mode knob.
    object Knob {
        /**
         * SIZE, HEIGHT and twice RADIUS all equal 44.
         */
        const val SIZE = 44.0
        const val GAP = 4.0
        const val SHADOW_RADIUS = 16.4
        /**
         * SHADOW_CENTER_Y 23 is 1 more than RADIUS 22.
         */
        const val SHADOW_CENTER_Y = 23.0
        const val BODY_RADIUS = 16.0
        val dotOff = DTColor(0x4A5553)
        const val BODY_STROKE_WIDTH = 1.0
        /** Body gradient stops. */
        val bodyShade = listOf(
            DTStop(DTColor(0x5D6866), 0.0),
            DTStop(DTColor(0x2B3331), 0.6),
            DTStop(DTColor(0x1A201F), 1.0)
        )
        const val GROOVE_OUTER = 8.4
        const val DOT_GLOW_BLUR = 2.5
        val grooveStroke = DTColor(0xE4E8E3)
        const val GROOVE_INNER = 17.0
        val bezelStroke = DTColor(0xFFFFFF, 46)
        const val BEZEL_RADIUS = 15.2
        /**
         * modeComfort, modeSport, modeSportPlus and modeCustom make four colours, as many as
         * angles has entries.
         */
        val modeComfort = DTColor(0xB8DCA5)
        const val HEIGHT = 44.0
        const val DOT_RADIUS = 1.8
        val modeSport = DTColor(0xFFB03A)
        const val DISABLED_OPACITY = 0.75
        const val BEZEL_STROKE_WIDTH = 0.8
        const val BODY_SHADE_RADIUS = 0.75
        /**
         * DETENT_RADIUS 19.6 lies beyond BODY_RADIUS 16 and BEZEL_RADIUS 15.2 but inside RADIUS
         * 22.
         */
        const val DETENT_RADIUS = 19.6
        const val GROOVE_WIDTH = 2.2
        // Periodic "twist me" hint wiggle.
        const val HINT_DELAY = 1.2
        /**
         * HINT_PLAY is half of HINT_DELAY. HINT_TURN_DEGREES 12 stays under the 40-degree spacing
         * between neighbouring angles.
         */
        const val HINT_PLAY = 0.6
        const val HINT_TURN_DEGREES = 12.0
        const val MIN_WIDTH = 80.0
        const val PADDING_RIGHT = 6.0
        const val RADIUS = 22.0
        /** Detent angles, in degrees. */
        val angles = listOf(-60.0, -20.0, 20.0, 60.0)
        val modeSportPlus = DTColor(0xFF3D4A)
        val modeCustom = DTColor(0x6F9DFF)
        val shadowColor = DTColor(0x000000, 0.45)
        val bodyStroke = DTColor(0x0B0F0E)
        val bodyShadeCenter = 0.42 to 0.32
        val name = DTTypography(10.0, 700, 10.0, -0.2, DTFontDesign.SYSTEM)
    }
}
