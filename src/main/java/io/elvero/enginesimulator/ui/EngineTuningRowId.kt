package io.elvero.enginesimulator.ui

/** The rows of the engine tuning section; [tag] names the row in tests. */
enum class EngineTuningRowId(val tag: String) {
    CHARGER("tuningCharger"),
    INTAKE("tuningIntake"),
    CRACKLE_MAP("tuningCrackleMap"),
    VALVE("tuningValve"),
}
