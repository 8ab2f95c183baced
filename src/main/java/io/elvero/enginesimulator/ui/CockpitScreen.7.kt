/*
 * Draws the cockpit's stage area by handing the model's current stage runtime to a caller-supplied
 * surface composable. When the model has no stage runtime, nothing is drawn.
 */
package io.elvero.enginesimulator.ui

// Out of the build (see README): a second, stub StageContent that only draws the surface; the one
// built is in CockpitScreen.8.kt, beside Stage.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry

/**
 * Only the model and the stageSurface lambda affect what is drawn; the result depends on whether
 * model.stage is null at each recomposition.
 */
@Composable
private fun StageContent(
    metrics: CockpitMetrics,
    studio: Boolean,
    inspecting: Boolean,
    compact: Boolean,
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    stageSurface: @Composable (NativeViewportRuntime) -> Unit,
    through: StageOrbitPassThrough,
    look: StudioToolLook,
    scope: BoxWithConstraintsScope
) {
    // Copying the property into a local lets the null check below narrow it to a non-null
    // NativeViewportRuntime.
    val runtime = model.stage
    // If there is no runtime, this call emits no UI at all.
    if (runtime != null) {
        stageSurface(runtime)
    }
}
