/*
 * Bundles one frame's native state, pose and camera with optional effect values and render flags.
 * The data-class equality compares afterfireSeeds by array reference, not by contents.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportCamera
import io.elvero.enginesimulator.core.NativeViewportFrame
import io.elvero.enginesimulator.core.NativeViewportPose

internal data class StageFrame(
    val state: NativeViewportFrame,
    val pose: NativeViewportPose,
    val camera: NativeViewportCamera,
    val effects: StageEffectValues? = null,
    val seeThrough: Boolean = false,
    val reducedMotion: Boolean = false,
    // Per jet; null when none are known.
    val afterfireSeeds: FloatArray? = null,
)
