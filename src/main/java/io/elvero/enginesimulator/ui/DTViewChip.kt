/*
 * Supplies the view chips' fixed layout sizes (height, padding, gaps and minimum widths) as Double
 * constants, plus three DTColor values for the normal background and the selected background and
 * ink.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor

/** Layout sizes and colors of the view chips. */
object DTViewChip {
    const val HEIGHT = 40.0
    const val PADDING_X = 12.0
    const val GAP = 4.0
    const val MIN_WIDTH = 56.0
    const val ROW_GAP = 8.0
    const val NARROW_BELOW_WIDTH = 375.0
    const val NARROW_MIN_WIDTH = 54.0
    const val INSPECT_GAP = 4.0
    const val INSPECT_TITLE_HEIGHT = 30.0

    val background: DTColor = DTColor(0xE4E6DE, 199)
    val selectedBackground: DTColor = DTColor(0x33413A)
    val selectedInk: DTColor = DTColor(0xF1F0EB)
}
