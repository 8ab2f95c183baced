package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color

/** A text glow: a radius plus a single colour. */
data class Glow(val radius: Float, val color: Color)
