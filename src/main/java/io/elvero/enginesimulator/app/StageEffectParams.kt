package io.elvero.enginesimulator.app

// The named effect parameters each material role reads, and how they are read
// out of StageEffectValues.
internal object StageEffectParams {
    // Intensity at or below which a combustion slice is discarded whole.
    const val CUT = 0.002f

    // Most parameters any role reads.
    const val MAX = 5

    private val COLUMN = arrayOf("intensity", "temp", "bias", "phase", "time")
    private val CROWN = arrayOf("intensity")
    private val HALO = arrayOf("intensity", "kernel")
    private val HEAT = arrayOf("heat", "glowFrom", "glowFull")
    private val NONE = emptyArray<String>()

    // Parameter names a role's material reads, in slot order; empty for roles
    // without effect parameters.
    fun names(role: StageMaterialRole): Array<String> = when (role) {
        StageMaterialRole.COMBUSTION_COLUMN -> COLUMN
        StageMaterialRole.COMBUSTION_HALO -> HALO
        StageMaterialRole.COMBUSTION_CROWN -> CROWN
        StageMaterialRole.HEAT -> HEAT
        else -> NONE
    }

    // Fills `out` with the role's parameters for one drawable. Returns false when
    // the role has none or the indices fall outside the arrays.
    fun read(
        role: StageMaterialRole,
        values: StageEffectValues,
        instance: Int,
        draw: Int,
        out: FloatArray,
    ): Boolean {
        // Long arithmetic keeps draw * 4 + 4 from overflowing Int. The check covers all four slots
        // of the drawable.
        if (!role.effect || draw < 0 || draw * 4L + 4L > values.drawParams.size) return false
        // The instance index is only checked for roles that read per-instance rows.
        if (role.perInstance && (instance < 0 || instance * 4L + 4L > values.instanceParams.size)) {
            return false
        }
        val rows = values.instanceParams
        val base = instance * 4
        val dbase = draw * 4
        // out must hold MAX floats, since the column role fills five slots.
        when (role) {
            StageMaterialRole.COMBUSTION_COLUMN -> {
                // Slots follow names() order: intensity, temp, bias and phase from the instance
                // row.
                for (i in 0..3) out[i] = rows[base + i]
                // time comes from the per-draw values.
                out[4] = values.drawParams[dbase]
            }
            StageMaterialRole.COMBUSTION_CROWN -> {
                out[0] = rows[base]
            }
            StageMaterialRole.COMBUSTION_HALO -> {
                out[0] = rows[base]
                out[1] = rows[base + 1]
            }
            // Heat reads per-draw values only.
            StageMaterialRole.HEAT -> {
                for (i in 0..2) out[i] = values.drawParams[dbase + i]
            }
            else -> return false
        }
        return true
    }

    // True when the parameters make the role's shader discard every fragment.
    fun discardsAll(role: StageMaterialRole, out: FloatArray): Boolean = when (role) {
        // Slot 0 is intensity here, e.g. 0.001 is discarded and 0.003 is kept.
        StageMaterialRole.COMBUSTION_COLUMN,
        StageMaterialRole.COMBUSTION_CROWN,
        StageMaterialRole.COMBUSTION_HALO -> out[0] <= CUT
        // Heat at or below glowFrom discards everything, e.g. heat 0.3 with glowFrom 0.4.
        StageMaterialRole.HEAT -> out[0] <= out[1]
        else -> false
    }
}
