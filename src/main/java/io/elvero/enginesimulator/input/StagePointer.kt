/*
 * Holds one pointer's state within a batch given to StagePointerTracker.deliver.
 */
package io.elvero.enginesimulator.input

class StagePointer(
    val id: Long,
    val x: Double,
    val y: Double,
    val down: Boolean,
    val pressed: Boolean,
    val moved: Boolean,
)
