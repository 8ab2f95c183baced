/*
 * Holds everything for one rendered frame: the viewport state, the pose, the camera, the studio
 * lighting with its generation, and an optional effects state.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportCamera
import io.elvero.enginesimulator.core.NativeViewportFrame

internal class StageModelFrame(
    val state: NativeViewportFrame,
    val pose: StageModelPose,
    val camera: NativeViewportCamera,
    val studio: StageStudioLighting,
    val studioGeneration: Long,
    val effects: StageModelEffectsState? = null,
)
