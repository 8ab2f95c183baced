package io.elvero.enginesimulator.app

/**
 * Combustion-visual style constants: the emission-ramp colours (kernel -> core -> bright -> orange -> late -> deep),
 * the crown and halo colours, the crown mode ids, and the per-instance seed.
 */
object CombustionStyle {
    /** Emission-ramp RGB (0..1), from the kernel through to the deepest flame colour. */
    val KERNEL = floatArrayOf(0.70f, 0.82f, 1.00f)
    val CORE = floatArrayOf(1.00f, 0.86f, 0.50f)
    val BRIGHT = floatArrayOf(1.00f, 0.55f, 0.15f)
    val ORANGE = floatArrayOf(1.00f, 0.42f, 0.06f)
    val LATE = floatArrayOf(1.00f, 0.30f, 0.06f)
    val DEEP = floatArrayOf(0.90f, 0.28f, 0.06f)

    /** Crown rim and halo RGB (0..1). */
    val CROWN = floatArrayOf(1.00f, 0.60f, 0.25f)
    val HALO = floatArrayOf(1.00f, 0.50f, 0.15f)
    /**
     * Crown mode id for drawing the crown as a band.
     */
    const val CROWN_BAND = 1

    /** Crown drawn as a disc rather than a band. */
    const val CROWN_DISC = 0

    /** [instance]'s seed in [0,1) (`(instance * φ⁻¹) mod 1`): a stable per-index scalar. */
    fun seed(instance: Int): Float {
        // A negative instance would give a negative remainder, so the seed would fall outside
        // [0,1).
        require(instance >= 0)
        // Example: instance 2 gives 1.236 mod 1, which is about 0.236. Nearby indices land far
        // apart.
        return ((instance * 0.6180339887) % 1.0).toFloat()
    }
}
