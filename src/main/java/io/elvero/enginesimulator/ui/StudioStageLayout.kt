/*
 * Computes where the studio stage, its framing and its toolbar sit, from the window's height and
 * width, whether the layout is side by side, and the safe-area insets. compact and sticky classify
 * the window, and stageHeight and framing turn the insets into the stage size and its top and
 * bottom margins. framing takes the compact flag as an argument rather than computing it, so the
 * caller decides which branch applies. Every function is pure and reads only its arguments and the
 * constants.
 */
package io.elvero.enginesimulator.ui

/**
 * Studio stage framing for short, compact-height screens.
 */
internal object StudioStageLayout {
    const val COMPACT_MAX_HEIGHT = 680.0
    const val STICKY_MIN_HEIGHT = 480.0
    const val COMPACT_STAGE_HEIGHT = 380.0
    const val NATIVE_NAV = 0.0
    const val STUDIO_FRAMING_TOP = 40.0
    const val LEGACY_FRAMING_TOP = 8.0
    const val FRAMING_BOTTOM = 32.0
    const val INSPECT_FRAMING_BOTTOM = 70.0
    const val TOP_CLEARANCE = 12.0
    const val NARROW_MAX_WIDTH = 350.0
    const val NARROW_TOP_INSET = 9.0
    const val TOP_INSET = 14.0
    const val TOOL_SIZE = 44.0
    const val GROUP_GAP = 8.0
    const val TOOL_GAP = 6.0
    const val TOOLBAR_INSET = 12.0

    data class Framing(val top: Double, val bottom: Double)

    fun compact(windowHeight: Double, sideBySide: Boolean): Boolean {
        /**
         * Side-by-side layouts are never compact, whatever their height; the limit of 680 is
         * inclusive.
         */
        return !sideBySide && windowHeight <= COMPACT_MAX_HEIGHT
    }

    fun pickerShown(studio: Boolean, inspecting: Boolean): Boolean = studio && !inspecting

    fun studioShown(modelShown: Boolean, scenePending: Boolean): Boolean = modelShown || scenePending

    /**
     * True only for heights from 480 to 680 inclusive in a layout that is not side by side.
     */
    fun sticky(windowHeight: Double, sideBySide: Boolean): Boolean =
        compact(windowHeight, sideBySide) && windowHeight >= STICKY_MIN_HEIGHT

    fun topOffset(safeTop: Double): Double {
        return safeTop + NATIVE_NAV + TOP_CLEARANCE
    }

    fun topInset(width: Double): Double =
        if (width <= NARROW_MAX_WIDTH) NARROW_TOP_INSET else TOP_INSET

    fun stageHeight(
        flexible: Double,
        windowHeight: Double,
        safeTop: Double,
        sideBySide: Boolean,
    ): Double = when {
        // A compact window gets a fixed stage of 380 below the top inset, so safeTop 24 gives 404,
        // and the flexible value is ignored.
        compact(windowHeight, sideBySide) -> safeTop + COMPACT_STAGE_HEIGHT
        else -> flexible
    }

    fun framing(
        safeTop: Double,
        safeBottom: Double,
        studio: Boolean,
        inspecting: Boolean,
        compact: Boolean,
    ): Framing = when {
        // The order matters: inspecting wins over compact, and compact wins over studio.
        inspecting -> Framing(
            top = safeTop + LEGACY_FRAMING_TOP,
            bottom = safeBottom + INSPECT_FRAMING_BOTTOM,
        )
        // Clears the top offset plus one tool height, so safeTop 24 gives 24 + 0 + 12 + 44 = 80,
        // and the bottom is fixed, ignoring safeBottom.
        compact -> Framing(
            top = topOffset(safeTop) + TOOL_SIZE,
            bottom = 68.0,
        )
        studio -> Framing(top = safeTop + STUDIO_FRAMING_TOP, bottom = FRAMING_BOTTOM)
        else -> Framing(top = safeTop + LEGACY_FRAMING_TOP, bottom = FRAMING_BOTTOM)
    }

    fun toolbarBottom(safeBottom: Double, inspecting: Boolean): Double =
        (if (inspecting) safeBottom else NATIVE_NAV) + TOOLBAR_INSET
}
