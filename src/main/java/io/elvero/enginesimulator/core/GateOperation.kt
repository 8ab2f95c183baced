/*
 * Operation codes passed to NativeGateway.gate by EscoreSession's gate methods.
 */
package io.elvero.enginesimulator.core

object GateOperation {
    const val BEGIN = 0
    const val MOVE = 1
    const val END = 2
    const val CANCEL = 3
    const val KEY = 4
    const val KNOB = 5
}
