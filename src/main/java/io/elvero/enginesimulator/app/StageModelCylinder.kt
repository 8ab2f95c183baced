/*
 * Mutable record for one cylinder, filled in place by gateway.cylinder; StageModelEffectsData.read
 * rejects non-finite values and a bore or rodLength of zero or less.
 */
package io.elvero.enginesimulator.app

class StageModelCylinder {
    @JvmField var index = 0
    @JvmField var bank = 0
    @JvmField var pin = 0
    @JvmField val direction = DoubleArray(3)
    @JvmField var phase = 0.0
    @JvmField var tilt = 0.0
    @JvmField var z = 0.0
    @JvmField var bankZ = 0.0
    @JvmField var cycleOffset = 0.0
    @JvmField var bore = 0.0
    @JvmField var crankRadius = 0.0
    @JvmField var rodLength = 0.0
}
