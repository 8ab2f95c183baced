/*
 * Holds what one gear cell displays, its touch target, and its selected and paddle flags.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.input.TouchTarget

internal data class GearCellPresentation(
    val target: TouchTarget,
    val symbol: String,
    val labelRes: Int,
    val selected: Boolean,
    val paddle: Boolean = false,
)
