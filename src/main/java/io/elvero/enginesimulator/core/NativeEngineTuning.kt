/*
 * Tuning settings whose defaults are the NativeAbi none, off and stock codes. copyTuning
 * duplicates every field, so chargerLevelTuning can let native code overwrite a copy instead of
 * the caller's object.
 */
package io.elvero.enginesimulator.core

class NativeEngineTuning {
    @JvmField var induction = NativeAbi.INDUCTION_NONE
    @JvmField var boost = 0.0
    @JvmField var intakeLevel = 0.0
    @JvmField var blowoff = NativeAbi.BLOWOFF_OFF
    @JvmField var crackleMap = NativeAbi.CRACKLE_MAP_STOCK
    @JvmField var valve = NativeAbi.VALVE_PART_STOCK

    fun copyTuning() = NativeEngineTuning().also {
        it.induction = induction
        it.boost = boost
        it.intakeLevel = intakeLevel
        it.blowoff = blowoff
        it.crackleMap = crackleMap
        it.valve = valve
    }
}
