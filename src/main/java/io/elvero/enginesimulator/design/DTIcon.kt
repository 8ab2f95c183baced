package io.elvero.enginesimulator.design

/**
 * A Lucide icon reference plus display hints.
 *
 * [lucide] is the icon's name as given in the token data.
 */
data class DTIcon(
    val lucide: String,
    /** Icon size. */
    val size: Double,
    /** Icon stroke width. */
    val strokeWidth: Double,
)
