package io.elvero.enginesimulator.app

/**
 * What a stage material is drawn as: its .filamat asset, whether it is an effect layer fed by
 * StageEffectParams (per instance for the combustion layers), its render order and the polygon
 * offset it draws with.
 */
enum class StageMaterialRole(
    val asset: String,
    val renderOrder: Int,
    val effect: Boolean = false,
    val perInstance: Boolean = false,
    val polygonOffsetFactor: Float = 0f,
    val polygonOffsetUnits: Float = 0f,
) {
    STANDARD("engine_standard", 0),
    AFTERFIRE("engine_afterfire", 0),
    // The heat glow lies on the very surface of its part, so it is pulled towards the camera.
    HEAT("engine_heat", 1, effect = true, polygonOffsetFactor = -1f, polygonOffsetUnits = -1f),
    COMBUSTION_CROWN("engine_combustion_crown", 2, effect = true, perInstance = true),
    COMBUSTION_COLUMN("engine_combustion_column", 3, effect = true, perInstance = true),
    COMBUSTION_HALO("engine_combustion_halo", 4, effect = true, perInstance = true),
    SEE_THROUGH("engine_see_through", 0),
    SEE_THROUGH_TWO_SIDED("engine_see_through_two_sided", 0),
    CONTACT_SHADOW("engine_shadow", 0);

    /** Filament renderable priority. */
    val priority: Int get() = StageRenderOrder.priority(renderOrder)
}
