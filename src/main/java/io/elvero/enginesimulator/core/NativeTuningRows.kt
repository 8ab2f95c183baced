/*
 * Mutable holder of four flags and a choice count, defaulting to off and zero.
 */
package io.elvero.enginesimulator.core

class NativeTuningRows {
    var crackleMap = false
    var charger = false
    var intake = false
    var valve = false
    var crackleChoices = 0
}
