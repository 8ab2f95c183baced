/*
 * Converts a fixed-layout LongArray snapshot into typed status fields, so the slot order used by
 * of must stay in step with whatever packs the array.
 */
package io.elvero.enginesimulator.core

/**
 * Model status filled by native code; values are read from one packed LongArray.
 */
data class NativeModelStatus(
    val source: Int,
    val state: Int,
    val failure: Int,
    val cutaway: Boolean,
    val studioTheme: Int,
    val token: Long,
    val sceneGeneration: Long,
    val studioGeneration: Long,
    val pendingSeconds: Double,
) {
    companion object {
        /**
         * Needs at least nine entries or indexing throws; slot 3 is true for any nonzero value,
         * and slot 8 holds raw IEEE 754 bits, so 0 decodes to 0.0 seconds.
         */
        fun of(values: LongArray): NativeModelStatus = NativeModelStatus(
            source = values[0].toInt(),
            state = values[1].toInt(),
            failure = values[2].toInt(),
            cutaway = values[3] != 0L,
            studioTheme = values[4].toInt(),
            token = values[5],
            sceneGeneration = values[6],
            studioGeneration = values[7],
            pendingSeconds = Double.fromBits(values[8]),
        )
    }
}
