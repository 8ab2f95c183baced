package io.elvero.enginesimulator.ui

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
 * The stage area of the cockpit: a paper-backed box that takes orbit input,
 * forms one traversal group for accessibility and, while [inspecting],
 * announces itself as a pane.
 */
@Composable
private fun Stage(
    app: AndroidAppModel,
    registry: TouchRegionRegistry,
    m: CockpitMetrics,
    inspecting: Boolean,
    modifier: Modifier,
    stageSurface: @Composable (NativeViewportRuntime) -> Unit,
    compact: Boolean,
) {
    val inspectLabel = stringResource(R.string.stage_a11y_inspect)
    // Remembered so the orbit input modifier and the stage content share one pass-through object
    // across recompositions; a fresh one each time would split their state.
    val orbitPassThrough = remember { StageOrbitPassThrough() }
    val runtime = app.stage
    // The studio look only applies while the studio layout is actually shown.
    val studio =
        runtime != null && StudioStageLayout.studioShown(runtime.modelShown, runtime.scenePending)
    // Outside the studio layout the app theme is ignored and the look is built from null.
    val look = StudioToolLook.of(if (studio) app.studioTheme else null)
    BoxWithConstraints(
        modifier =
            modifier
                .background(Palette.paper)
                .stageOrbitInput(app, app.stage != null, orbitPassThrough)
                .semantics {
                    isTraversalGroup = true
                    // The pane title is set only while inspecting, so the stage is announced as a
                    // pane just then.
                    if (inspecting) {
                        paneTitle = inspectLabel
                    }
                }
                .testTag("stage"),
    ) {
        StageContent(m, studio, inspecting, compact, app, registry, stageSurface, orbitPassThrough, look, this)
    }
}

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
    val runtime = model.stage
    // With no runtime the stage surface is never composed, leaving only the paper background.
    if (runtime != null) {
        stageSurface(runtime)
    }
}
