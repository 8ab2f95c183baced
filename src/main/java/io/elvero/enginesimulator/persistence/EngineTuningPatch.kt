/*
 * Holds an optional override for each tuning field. appliedTo builds a new EngineTuning that takes
 * each non-null patch value and keeps the tuning's own value wherever the patch is null.
 */
package io.elvero.enginesimulator.persistence

data class EngineTuningPatch(
    val induction: Int? = null,
    val boost: Double? = null,
    val intakeLevel: Double? = null,
    val blowoff: Int? = null,
    val crackleMap: Int? = null,
    val valve: Int? = null,
) {
    fun appliedTo(tuning: EngineTuning) = EngineTuning(
        induction = induction ?: tuning.induction,
        boost = boost ?: tuning.boost,
        intakeLevel = intakeLevel ?: tuning.intakeLevel,
        blowoff = blowoff ?: tuning.blowoff,
        crackleMap = crackleMap ?: tuning.crackleMap,
        valve = valve ?: tuning.valve,
    )
}
