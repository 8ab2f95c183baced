/*
 * Immutable bundle of one decoded scene's meshes, materials, textures and per-texture mip images,
 * tagged by generation, with effects defaulting to null.
 */
package io.elvero.enginesimulator.app

internal class StageModelScene(
    val generation: Long,
    val engine: Int,
    val info: StageModelSceneInfo,
    val meshes: List<StageModelMesh>,
    val materials: List<StageModelMaterialData>,
    val textures: List<StageModelTexture?>,
    val textureLevels: List<List<StageModelImage>>,
    val shadow: StageShadow?,
    val effects: StageModelEffectsData? = null,
)
