/*
 * Immutable engine metadata copied from the native catalog; id equals the engine's list index.
 */
package io.elvero.enginesimulator.core

data class EngineDescriptor(
    val id: Int, val key: String, val layout: String,
    val cylinders: Int, val idleRpm: Double, val redlineRpm: Double,
    val tachScaleMax: Double, val tachRedFromRpm: Double,
    val aspiration: Int = 0,
)
