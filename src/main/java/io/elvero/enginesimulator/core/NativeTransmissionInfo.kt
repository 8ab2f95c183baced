package io.elvero.enginesimulator.core

/**
 * Transmission data filled by native code. Gear slots are fixed in size; positionCount tells
 * how many entries are in use.
 */
class NativeTransmissionInfo {
    var id = -1
    var kind = 0
    var hasClutch = false
    var autoShift = false
    var maxDrive = 0
    var positionCount = 0
    var defaultPosition = -1
    var key = ""
    /**
     * Fixed at 12 slots; entries from positionCount onward are unused.
     */
    var positions = IntArray(12)
}
