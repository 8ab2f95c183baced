/*
 * Stage size and vertical bounds, with a check that they are usable.
 */
package io.elvero.enginesimulator.app

data class StageLayout(
    val width: Double,
    val height: Double,
    val top: Double,
    val bottom: Double,
) {
    /**
     * False on any NaN or infinite field, or on a width or height under 2.
     */
    val valid: Boolean
        get() = width.isFinite() && height.isFinite() && top.isFinite() && bottom.isFinite() &&
            width >= 2.0 &&
            height >= 2.0
}
