/*
 * Captures the native gate's size, lane positions and bounds, row heights and per-pocket tables in
 * a data class built through from. Storing the array fields as lists gives the snapshot
 * content-based equality and hashing.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.NativeGateLayout

/** Immutable copy of the native gate layout, with arrays turned into lists. */
data class GateLayoutSnapshot(
    val width: Double,
    val height: Double,
    val knobRadius: Double,
    val laneCount: Int,
    val lanes: List<Double>,
    val laneMin: List<Double>,
    val laneMax: List<Double>,
    val yTop: Double,
    val yNeutral: Double,
    val yBottom: Double,
    val pocketCount: Int,
    val pocketPresent: List<Boolean>,
    val pocketGear: List<Int>,
    val pocketLane: List<Int>,
    val pocketRow: List<Int>,
    val pocketX: List<Double>,
    val pocketY: List<Double>,
) {
    companion object {
        /**
         * Each toList makes a new list, so later writes to the native arrays do not show in the
         * snapshot. Arguments are passed by position, and laneCount and pocketCount are copied
         * without checking them against the list sizes.
         */
        fun from(native: NativeGateLayout) = GateLayoutSnapshot(
            native.width, native.height, native.knobRadius, native.laneCount,
            native.lanes.toList(), native.laneMin.toList(), native.laneMax.toList(),
            native.yTop, native.yNeutral, native.yBottom,
            native.pocketCount, native.pocketPresent.toList(), native.pocketGear.toList(),
            native.pocketLane.toList(), native.pocketRow.toList(),
            native.pocketX.toList(), native.pocketY.toList(),
        )
    }
}
