/*
 * Owns the per-frame effects for one loaded model. Combustion exists only when the model has
 * cylinders. The afterfire is either a shared instance with enough jets or a new one sized to
 * outletCount. step advances the afterfire from the input and the packed outlet floats; draw
 * advances combustion and works out the heat value.
 */
package io.elvero.enginesimulator.app

/**
 * Frame-loop effect owner.
 */
internal class StageModelEffectsState(
    val data: StageModelEffectsData,
    initialTick: Long,
    reduceMotion: Boolean,
    shared: StageAfterfire?,
) {
    val combustion = data.takeIf { it.cylinders.isNotEmpty() }?.let(::StageCombustion)
    /**
     * A shared afterfire is reused only if it has at least one jet per outlet; otherwise a private
     * one is made.
     */
    val afterfire = if (shared != null && shared.jetCount >= data.outletCount) {
        shared
    } else {
        StageAfterfire(data.outletCount, initialTick, reduceMotion)
    }
    /**
     * Starts true when the shared afterfire is used, so the first step does not resync its tick.
     */
    var driven = afterfire === shared
        private set
    private var popEffects: Boolean? = null
    var heat: Double? = null
        private set

    fun markDriven() { driven = true }
    fun setReducedMotion(value: Boolean) { afterfire.reduced = value }

    fun step(
        input: StageModelEffectInput,
        dt: Double,
        paused: Boolean,
        hidden: Boolean,
        outlets: FloatArray,
        outletCount: Int,
    ): Boolean {
        // On the first step of an afterfire not yet driven, its tick is aligned to bangTick before
        // the first update.
        if (!driven) afterfire.syncTick(input.bangTick)
        driven = true
        // The tick is resynced again when pop effects go from off to on; popEffects starts null,
        // so the first frame never takes this path.
        if (popEffects == false && input.popEffectsEnabled) {
            afterfire.syncTick(input.bangTick)
        }
        popEffects = input.popEffectsEnabled
        // dt becomes 0 if it is not finite and is capped at 0.05, so 0.2 becomes 0.05; paused and
        // hidden merge into one flag.
        return afterfire.update(
            (if (dt.isFinite()) dt else 0.0).coerceAtMost(0.05),
            input.bangTick,
            input.bang,
            input.exhaust,
            paused || hidden,
        ) { jet ->
            // Outlets are packed 7 floats each.
            jet < outletCount &&
                (jet + 1) * StageModelAbi.OUTLET_FLOATS <= outlets.size &&
                outlets[jet * StageModelAbi.OUTLET_FLOATS + 6] != 0.0f
        }
    }

    fun draw(
        input: StageModelEffectInput?,
        crankAngle: Double,
        dt: Double,
        paused: Boolean,
        slow: Boolean,
        reduceMotion: Boolean,
        pose: StageModelPose,
        eye: DoubleArray?,
        aspect: Double,
    ) {
        // Without input, heat comes from the pose emissive intensity and the bindings only, and
        // combustion is not advanced.
        if (input == null) {
            heat = StageHeat.resolve(Double.NaN, pose.emissiveIntensity, data.heat)
            return
        }
        val step = (if (dt.isFinite()) dt else 0.0).coerceAtMost(0.05)
        // The frame node matrix is passed only if nodeWorld holds all 16 floats for it; frameNode
        // 3 needs a size of at least 64 and uses offset 48.
        combustion?.update(
            crankAngle,
            step,
            input.combustion,
            input.combustionLimiter,
            input.rpm,
            slow,
            paused,
            reduceMotion,
            eye,
            aspect,
            pose.nodeWorld.takeIf { (data.frameNode + 1) * 16 <= it.size },
            data.frameNode * 16,
        )
        heat = StageHeat.resolve(input.heat, pose.emissiveIntensity, data.heat)
    }

}
