/*
 * Pairs a colour with its position along a backdrop gradient.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor

data class BackdropStop(val color: DTColor, val position: Double)
