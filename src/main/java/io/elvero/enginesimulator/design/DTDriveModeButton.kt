package io.elvero.enginesimulator.design

/** Drive-mode toggle painter constants — the face, the dot row, the labels. */
object DTDriveModeButton {
    /** Face: vertical gradient, top to bottom. */
    val background = DTGradient.Linear(
        angleDegrees = 180.0,
        stops = listOf(
            DTStop(DTColor(0x323B3A), 0.0),
            DTStop(DTColor(0x242B2A), 1.0)
        )
    )
    val border = DTColor(0x596364)

    const val RADIUS = 8.0
    const val PADDING_X = 8.0

    /** Label font size in points. */
    const val LABEL_SIZE = 11.5

    const val GAP = 7.0

    /** 5×5 dots. */
    const val DOT_SIZE = 5.0
    /** Soft halo around the lit dot. */
    const val DOT_GLOW_BLUR = 6.0
    val dotOff = DTColor(0x4A5452)
    /**
     * Dot pitch is DOT_SIZE + DOT_GAP = 8.
     */
    const val DOT_GAP = 3.0

    /** Mode column width. */
    const val MODE_COLUMN_WIDTH = 72.0
    const val MODE_COLUMN_GAP = 6.0

    /** Bold. */
    const val LABEL_WEIGHT = 700
    /**
     * In em, so -0.02 × 11.5 = -0.23 at LABEL_SIZE.
     */
    const val LABEL_TRACKING_EM = -0.02

    /**
     * At LABEL_SIZE 11.5 this gives 11.5 × 1.18 ≈ 13.6.
     */
    const val LABEL_LINE_HEIGHT_RATIO = 1.18

    // Opacity of the disabled button.
    const val DISABLED_ALPHA = 0.75
}
