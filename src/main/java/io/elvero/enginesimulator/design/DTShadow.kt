package io.elvero.enginesimulator.design

/**
 * A parsed CSS `box-shadow` layer. Pure data.
 */
data class DTShadow(
    /** Horizontal offset. */
    val x: Double,
    val y: Double,
    /** CSS blur radius. */
    val blur: Double,
    /** Positive expands, negative shrinks. */
    val spread: Double,
    val color: DTColor,
    val inset: Boolean = false,
)
