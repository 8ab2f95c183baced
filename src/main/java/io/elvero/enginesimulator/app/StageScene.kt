package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportDraw
import io.elvero.enginesimulator.core.NativeViewportLight
import io.elvero.enginesimulator.core.NativeViewportMaterial
import io.elvero.enginesimulator.core.NativeViewportMesh
import io.elvero.enginesimulator.core.NativeViewportScene

/**
 * staticDraws defaults to all false, one entry per draw. Building a scene throws when
 * StageShadow.from returns null for info.
 */
internal data class StageScene(
    val info: NativeViewportScene,
    val meshes: List<NativeViewportMesh>,
    val materials: List<NativeViewportMaterial>,
    val draws: List<NativeViewportDraw>,
    val lights: List<NativeViewportLight>,
    val staticDraws: BooleanArray = BooleanArray(draws.size),
    // See-through alpha 0..1; 0 = opaque (default).
    val seeThroughOpacity: Double = 0.0,
    // Runtime-skinning segment descriptors, parallel to [meshes].
    val segments: StageSceneSegments = StageSceneSegments.NONE,
    val shadows: List<StageShadow> = requireNotNull(StageShadow.from(info)),
) {
    /**
     * How many afterfire jets the scene uses: the highest
     * `afterfireJet` index of any draw or light plus one,
     * 0 when there is none.
     */
    val afterfireJetCount: Int
        get() = maxOf(
            draws.maxOfOrNull { it.afterfireJet } ?: -1,
            lights.maxOfOrNull { it.afterfireJet } ?: -1,
        ) + 1
}
