package io.elvero.enginesimulator.ui

import kotlin.math.roundToInt

/**
 * The block-start scroll offset: the section's top edge in the scrolling
 * content layout's local space, clamped to `[0, maxScroll]`.
 */
fun blockStartScroll(sectionTop: Float, maxScroll: Int): Int =
    sectionTop.roundToInt().coerceIn(0, maxScroll.coerceAtLeast(0))
