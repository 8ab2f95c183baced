/*
 * Immutable snapshot of six engine tuning settings that converts to and from the mutable
 * NativeEngineTuning. toNative builds a new native object on each call and assigns every field;
 * from reads the same six fields back into a new snapshot.
 */
package io.elvero.enginesimulator.persistence

import io.elvero.enginesimulator.core.NativeEngineTuning

data class EngineTuning(
    val induction: Int,
    val boost: Double,
    val intakeLevel: Double,
    val blowoff: Int,
    val crackleMap: Int,
    val valve: Int,
) {
    fun toNative() = NativeEngineTuning().also {
        it.induction = induction
        it.boost = boost
        it.intakeLevel = intakeLevel
        it.blowoff = blowoff
        it.crackleMap = crackleMap
        it.valve = valve
    }

    companion object {
        fun from(native: NativeEngineTuning) =
            EngineTuning(
                native.induction,
                native.boost,
                native.intakeLevel,
                native.blowoff,
                native.crackleMap,
                native.valve,
            )
    }
}
