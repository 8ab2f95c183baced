package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Composites the wrapped content as a single group at the given opacity. [outset] grows the clip by
 * that much on every side so a child's antialiased/beveled edge can still paint past its bounds.
 */
fun Modifier.groupOpacity(alpha: Float, outset: Dp): Modifier =
    this then GroupOpacityElement(alpha, outset)
