package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor

/**
 * Studio background preset: a ground color and the backdrop layers drawn over it.
 */
internal data class StudioThemeLook(
    val ground: DTColor,
    val layers: List<BackdropLayer>,
)
