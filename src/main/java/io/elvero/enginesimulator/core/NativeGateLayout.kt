/*
 * Gate geometry that gateLayout requests for a given width and height. Native code writes into
 * arrays preallocated here with 4 lane entries and 8 pocket entries, so those lengths are fixed by
 * this class. The object is returned only on success.
 */
package io.elvero.enginesimulator.core

class NativeGateLayout {
    @JvmField var laneCount = 0
    @JvmField var pocketCount = 0
    @JvmField var knobRadius = 0.0
    @JvmField var width = 0.0
    @JvmField var height = 0.0
    @JvmField var lanes = DoubleArray(4)
    @JvmField var laneMin = DoubleArray(4)
    @JvmField var laneMax = DoubleArray(4)
    @JvmField var yTop = 0.0
    @JvmField var yNeutral = 0.0
    @JvmField var yBottom = 0.0
    @JvmField var pocketPresent = BooleanArray(8)
    @JvmField var pocketGear = IntArray(8)
    @JvmField var pocketLane = IntArray(8)
    @JvmField var pocketRow = IntArray(8)
    @JvmField var pocketX = DoubleArray(8)
    @JvmField var pocketY = DoubleArray(8)
}
