package io.elvero.enginesimulator.design

/**
 * Nested objects give the path DT.TDS.name, and each object is initialised once, on first access.
 */
object DT {

    /** TDS adaptive colour tokens. Colours are given as RGB, optionally with an alpha value. */
    object TDS {
        /**
         * The blue tokens alias Colors instead of holding literals, so they change whenever the
         * accent colours in Colors change.
         */
        val tdsAdaptiveBlue50              = Colors.accentTint
        val tdsAdaptiveDimmedBackground     = DTColor(0x000000, 0x33) // 불투명도 20%
        val tdsAdaptiveRed100              = DTColor(0xFFD4D6)   // 연한 빨강
        /**
         * Same value as tdsAdaptiveGrey200 but a separate literal, so editing one leaves the other
         * unchanged.
         */
        val tdsAdaptiveHairlineBorder       = DTColor(0xE5E8EB)
        val tdsAdaptiveBackgroundLevel02    = DTColor(0xFFFFFF)
        val tdsAdaptiveBackgroundLevel01    = DTColor(0xFFFFFF)
        /**
         * Same value as tdsAdaptiveGrey100, kept as its own literal.
         */
        val tdsAdaptiveBackgroundLevelB01   = DTColor(0xF2F4F6)
        val tdsAdaptiveBackground           = DTColor(0xFFFFFF)
        /**
         * Same colour and alpha as tdsAdaptiveDimmedBackground; both must be edited to stay in
         * step.
         */
        val tdsAdaptiveBackgroundDimmed     = DTColor(0x000000, 0x33)
        val tdsAdaptiveBlue500              = Colors.accent
        val tdsAdaptiveBlue700              = Colors.accentStrong
        val tdsAdaptiveGrey900              = DTColor(0x191F28)
        val tdsAdaptiveGrey800              = DTColor(0x333D4B)
        val tdsAdaptiveGrey700              = DTColor(0x4E5968)
        val tdsAdaptiveGrey600              = DTColor(0x6B7684)
        val tdsAdaptiveGrey500              = DTColor(0x8B95A1)
        val tdsAdaptiveGrey400              = DTColor(0xB0B8C1)
        val tdsAdaptiveGrey300              = DTColor(0xD1D6DB)
        val tdsAdaptiveGrey200              = DTColor(0xE5E8EB)
        val tdsAdaptiveGrey100              = DTColor(0xF2F4F6)
        val tdsAdaptiveGrey50               = DTColor(0xF9FAFB)
        val tdsAdaptiveRed900               = DTColor(0xA51926)
        val tdsAdaptiveRed800               = DTColor(0xBC1B2A)
        val tdsAdaptiveRed700               = DTColor(0xD22030)
        val tdsAdaptiveRed600               = DTColor(0xE42939)
        val tdsAdaptiveRed500               = DTColor(0xF04452)
        val tdsAdaptiveRed400               = DTColor(0xF66570)
        val tdsAdaptiveRed300               = DTColor(0xFB8890)
        val tdsAdaptiveRed200               = DTColor(0xFEAFB4)
        val tdsAdaptiveRed50                = DTColor(0xFFEEEE)
        val tdsAdaptiveOrange500            = DTColor(0xFE9800)
        val tdsAdaptiveOrange400            = DTColor(0xFFA927)
        val tdsAdaptiveOrange300            = DTColor(0xFFBD51)
        val tdsAdaptiveOrange200            = DTColor(0xFFCD80)
        val tdsAdaptiveOrange100            = DTColor(0xFFE0B0)
        val tdsAdaptiveOrange50             = DTColor(0xFFF3E0)
        val tdsAdaptiveGreen900             = DTColor(0x027648)
        val tdsAdaptiveGreen800             = DTColor(0x028450)
        val tdsAdaptiveGreen700             = DTColor(0x029359)
        val tdsAdaptiveGreen600             = DTColor(0x02A262)
        val tdsAdaptiveGreen500             = DTColor(0x03B26C)
        val tdsAdaptiveGreen400             = DTColor(0x15C47E)
        val tdsAdaptiveGreen300             = DTColor(0x3FD599)
        val tdsAdaptiveGreen200             = DTColor(0x76E4B8)
        val tdsAdaptiveGreen100             = DTColor(0xAEEFD5)
        val tdsAdaptiveGreen50              = DTColor(0xF0FAF6)
        val tdsAdaptiveFloatBackground          = DTColor(0xFFFFFF)
        val tdsAdaptiveLayeredBackground        = DTColor(0xFFFFFF)
        val tdsAdaptiveGreyBackground           = DTColor(0xF2F4F6)
        /**
         * Alpha is out of 0xFF, as 0x33 gives 20%: 0x05 is about 2%, 0x1A about 10%, 0x2E about
         * 18%, 0x4F about 31%, 0x75 about 46%.
         */
        val tdsAdaptiveGreyOpacity50            = DTColor(0x022047, 0x05)
        val tdsAdaptiveGreyOpacity100           = DTColor(0xF2F4F6)
        val tdsAdaptiveGreyOpacity200           = DTColor(0x001B37, 0x1A)
        val tdsAdaptiveGreyOpacity300           = DTColor(0x001D3A, 0x2E)
        val tdsAdaptiveGreyOpacity400           = DTColor(0x001936, 0x4F)
        val tdsAdaptiveGreyOpacity500           = DTColor(0x031832, 0x75)
        /**
         * Levels 200 to 500 repeat the GreyOpacity values as separate literals, while levels 50
         * and 100 differ from theirs.
         */
        val tdsAdaptiveOpacity50                = DTColor(0x001733 , 0x05)
        /**
         * 0x0D is 13 of 255, about 5% opacity.
         */
        val tdsAdaptiveOpacity100               = DTColor(0x022047, 0x0D)
        val tdsAdaptiveOpacity200               = DTColor(0x001B37, 0x1A)
        val tdsAdaptiveOpacity300               = DTColor(0x001D3A, 0x2E)
        val tdsAdaptiveOpacity400               = DTColor(0x001936, 0x4F)
        val tdsAdaptiveOpacity500               = DTColor(0x031832, 0x75)
        val tdsTRadioIndicatorBackgroundColor: DTColor = DTColor(0xFFFFFF)
    }

}
