/*
 * Mutable output holder that StageModelGateway.heatBinding fills per index.
 */
package io.elvero.enginesimulator.app

class StageModelHeatBinding {
    @JvmField var material = 0
    @JvmField var role = 0
    @JvmField var fullGlowIntensity = 0f
}
