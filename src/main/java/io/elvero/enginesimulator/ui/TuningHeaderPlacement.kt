/*
 * Immutable value holding one header layout: stacked flag, name and title positions, and total
 * height.
 */
package io.elvero.enginesimulator.ui

internal data class TuningHeaderPlacement(
    val stacked: Boolean,
    val nameX: Int,
    val nameY: Int,
    val titleY: Int,
    val height: Int,
)
