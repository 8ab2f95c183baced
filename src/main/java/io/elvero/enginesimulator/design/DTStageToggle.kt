package io.elvero.enginesimulator.design

/**
 * The stage toggle: geometry, type and colours.
 */
object DTStageToggle {
    // Base geometry and type.
    const val RADIUS = 22.0
    /**
     * HEIGHT is twice RADIUS (44 = 2 × 22), so both ends come out fully round.
     */
    const val HEIGHT = 44.0
    const val PADDING_X = 12.0
    const val GAP = 4.0
    const val FONT_SIZE = 12.0
    const val FONT_WEIGHT = 600

    val ink = DTColor(0x33413A)
    val onInk = DTColor(0xFFFFFF)
    val onBackground = DTColor(0x33413A)
    val activeBackground = DTColor(0xD5D8CF)

    const val ICON_SIZE = 18.0
}
