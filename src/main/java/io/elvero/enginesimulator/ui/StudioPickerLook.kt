package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.persistence.StudioTheme

/**
 * Metrics and palette for the theme-picker sheet in platform-independent form,
 * the [StudioBackdropLook] pattern extended to chrome. The arithmetic helpers
 * are pure so the sheet's layout is reviewable without a surface attached.
 */
object StudioPickerLook {

    // — trigger button —

    const val TRIGGER_RADIUS = 20.0
    /**
     * triggerPaddingX swaps this for 9 at widths up to 350 (9 · 2 + 332).
     */
    const val TRIGGER_PADDING_X = 12.0
    const val TRIGGER_PADDING_Y = 8.0
    const val TRIGGER_GAP = 6.0
    const val TRIGGER_BORDER = 1.0
    const val TRIGGER_MIN_WIDTH = 66.0
    const val TRIGGER_MIN_HEIGHT = 44.0
    const val TRIGGER_FONT_SIZE = 12.0    // sp
    const val TRIGGER_FONT_WEIGHT = 600
    const val TRIGGER_LINE_HEIGHT = 1.2   // em
    const val TRIGGER_ICON = 16.0

    /** ≤350dp windows tighten the trigger padding. */
    const val NARROW_TRIGGER_PADDING_X = 9.0

    /** rgba(21,29,44,.65) resting / .8 open; white border at alpha 36; white ink. */
    val triggerBackground = cssRgba(21, 29, 44, 0.65)
    /**
     * The open state only deepens the alpha from 0.65 to 0.8; the hue stays the same.
     */
    val triggerActiveBackground = cssRgba(21, 29, 44, 0.8)
    val triggerBorder = DTColor(0x00FF_FFFF, 36)
    val triggerInk = DTColor(0x00FF_FFFF)

    // — sheet chrome —

    const val SHEET_MAX_WIDTH = 480.0
    /**
     * With GRID_GAP this sets card width: a 480 sheet gives (480 − 40 − 12) / 2 = 214 per card.
     */
    const val SHEET_PADDING_X = 20.0
    /**
     * A floor: safe inset 34 gives 34, inset 10 gives 24.
     */
    const val SHEET_PADDING_BOTTOM = 24.0
    /**
     * Example: an 800 window caps at 680 unless the platform ceiling is lower.
     */
    const val SHEET_MAX_HEIGHT_FRACTION = 0.85

    // — grid —

    const val COLUMNS = 2
    /**
     * cardWidth subtracts one gap and halves the rest directly rather than reading COLUMNS.
     */
    const val GRID_GAP = 12.0

    // — card —

    const val CARD_RADIUS = 16.0
    const val CARD_PADDING = 8.0
    const val CARD_BORDER = 2.0
    const val CARD_GAP = 6.0

    // — preview tile —

    const val PREVIEW_HEIGHT = 86.0
    const val PREVIEW_RADIUS = 9.0

    // — selection check —

    const val CHECK_SIZE = 26.0
    /**
     * Leaves (26 − 17) / 2 = 4.5 around the check icon.
     */
    const val CHECK_ICON = 17.0
    const val CHECK_INSET = 7.0

    // — label —

    const val LABEL_FONT_SIZE = 14.0      // sp
    /**
     * Line height 14 × 1.5 = 21.
     */
    const val LABEL_LINE_HEIGHT = 1.5     // em
    const val LABEL_MARGIN_TOP = 3.0

    // — summary —

    const val SUMMARY_FONT_SIZE = 11.0    // sp
    const val SUMMARY_LINE_HEIGHT = 1.5   // em

    // — help text —

    const val HELP_FONT_SIZE = 13.0       // sp
    /**
     * Line height 13 × 1.6 = 20.8.
     */
    const val HELP_LINE_HEIGHT = 1.6      // em
    const val HELP_MARGIN_BOTTOM = 16.0

    /** Disabled card opacity. */
    const val DISABLED_OPACITY = 0.45

    /** The themes paired into rows of [COLUMNS] cards. */
    fun rows(themes: List<StudioTheme> = StudioTheme.entries): List<List<StudioTheme>> =
        themes.chunked(COLUMNS)

    /**
     * Card width inside the sheet: the sheet width less both side paddings and
     * the grid gap, split over two columns, never negative.
     */
    fun cardWidth(sheetWidth: Double): Double =
        maxOf(0.0, (sheetWidth - 2 * SHEET_PADDING_X - GRID_GAP) / 2.0)

    /**
     * Sheet height cap: [SHEET_MAX_HEIGHT_FRACTION] of [windowHeight], but no
     * taller than [systemSheetMaxHeight], the platform's sheet ceiling.
     */
    fun sheetMaxHeight(windowHeight: Double, systemSheetMaxHeight: Double): Double =
        minOf(windowHeight * SHEET_MAX_HEIGHT_FRACTION, systemSheetMaxHeight)

    /** Sheet content bottom padding: the 24 floor, or a larger safe-area inset. */
    fun sheetBottomPadding(safeBottom: Double): Double = maxOf(SHEET_PADDING_BOTTOM, safeBottom)

    /** Narrow-window trigger padding rule (≤350 → 9). */
    fun triggerPaddingX(width: Double): Double =
        if (width <= NARROW_TRIGGER_PADDING_X * 2 + 332.0) NARROW_TRIGGER_PADDING_X
        else TRIGGER_PADDING_X
}
