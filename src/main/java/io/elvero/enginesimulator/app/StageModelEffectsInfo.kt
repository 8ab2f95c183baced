/*
 * Header filled by gateway.effects; read bounds its counts, needs frameNode to be a valid node and
 * checks crankOrigin and the scalars for finiteness.
 */
package io.elvero.enginesimulator.app

class StageModelEffectsInfo {
    @JvmField var frameNode = 0
    @JvmField var cylinderCount = 0
    @JvmField var portCount = 0
    @JvmField var turboAxisCount = 0
    @JvmField var outletCount = 0
    @JvmField var heatBindingCount = 0
    @JvmField val crankOrigin = DoubleArray(3)
    @JvmField var deckAlong = 0.0
    @JvmField var crankRadius = 0.0
    @JvmField var bore = 0.0
    @JvmField var pistonBottom = 0.0
    @JvmField var pistonTop = 0.0
}
