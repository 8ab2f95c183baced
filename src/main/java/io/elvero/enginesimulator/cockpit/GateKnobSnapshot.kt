/*
 * Captures the native knob's position, actual and label values, drag and preview flags, and last
 * shift request and result fields in a data class, so the state gets value equality and copy.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.NativeGateKnob

/** Immutable copy of the native gate knob state. */
data class GateKnobSnapshot(
    val x: Double,
    val y: Double,
    val actual: Int,
    val label: Int,
    val dragging: Boolean,
    val preview: Boolean,
    val lastResult: Int,
    val lastRequest: Int,
    val lastRequested: Int,
    val rejectCause: Int = 0,
    val leverMiss: Boolean = false,
    val seated: Boolean = false,
    val engageEpoch: Long = 0,
) {
    companion object {
        /**
         * Arguments are passed by position, so their order must match the constructor. The four
         * defaulted fields are still read from native, so a snapshot built here never keeps those
         * defaults.
         */
        fun from(native: NativeGateKnob) = GateKnobSnapshot(
            native.x, native.y, native.actual, native.label, native.dragging, native.preview,
            native.lastResult, native.lastRequest, native.lastRequested, native.rejectCause,
            native.leverMiss, native.seated, native.engageEpoch,
        )
    }
}
