/*
 * Closed set of single-setting tuning edits, each carrying one integer: charger, intake, crackle
 * map or valve.
 */
package io.elvero.enginesimulator.persistence

sealed interface EngineTuningChange {
    data class Charger(val level: Int) : EngineTuningChange
    data class Intake(val level: Int) : EngineTuningChange
    data class CrackleMap(val map: Int) : EngineTuningChange
    data class Valve(val part: Int) : EngineTuningChange
}
