package io.elvero.enginesimulator.app

// `native` is the value used for each kind on the native side.
enum class StageMaterialKind(
    val native: Int,
    val role: StageMaterialRole,
    val crownPart: Int = 0,
    val turbine: Boolean = false,
) {
    STANDARD(0, StageMaterialRole.STANDARD),
    AFTERFIRE_OUTER(1, StageMaterialRole.AFTERFIRE),
    AFTERFIRE_INNER(2, StageMaterialRole.AFTERFIRE),
    COMBUSTION_COLUMN(3, StageMaterialRole.COMBUSTION_COLUMN),
    /**
     * crownPart separates the disc (0) from the band (1) within the crown role; every other kind
     * keeps 0.
     */
    COMBUSTION_CROWN_DISC(4, StageMaterialRole.COMBUSTION_CROWN, crownPart = 0),
    COMBUSTION_CROWN_BAND(5, StageMaterialRole.COMBUSTION_CROWN, crownPart = 1),
    COMBUSTION_HALO(6, StageMaterialRole.COMBUSTION_HALO),
    HEAT(7, StageMaterialRole.HEAT),
    HEAT_TURBINE(8, StageMaterialRole.HEAT, turbine = true);

    // Resting colour of heat materials; turbines use their own.
    val heatDull get() = if (turbine) HeatStyle.TURBINE_DULL else HeatStyle.DULL

    companion object {
        /**
         * Unknown native values give null. The native values are distinct, so at most one kind
         * matches.
         */
        fun of(nativeValue: Int) = entries.firstOrNull { it.native == nativeValue }
    }
}
