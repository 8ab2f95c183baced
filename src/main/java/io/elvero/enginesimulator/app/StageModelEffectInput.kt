/*
 * Mutable per-frame input that StageModelEffectsState reads in step and draw; heat starts as NaN,
 * the same value draw passes to StageHeat when there is no input.
 */
package io.elvero.enginesimulator.app

class StageModelEffectInput {
    @JvmField var dt = 0.0
    @JvmField var rpm = 0.0
    @JvmField var combustion = 0.0
    @JvmField var combustionLimiter = false
    @JvmField var bang = 0.0
    @JvmField var exhaust = 0
    @JvmField var bangTick = 0L
    @JvmField var paused = false
    @JvmField var popEffectsEnabled = false
    @JvmField var heat = Double.NaN
    @JvmField var heatGlow = 0.0
}
