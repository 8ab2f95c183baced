/*
 * Holds an engine tuning section's engine, rows, selected levels and default flag.
 */
package io.elvero.enginesimulator.persistence

data class EngineTuningSectionState(
    val engine: Int,
    val rows: TuningRows,
    val chargerLevel: Int,
    val intakeLevel: Int,
    val crackleMap: Int,
    val valve: Int,
    val isDefault: Boolean,
)
