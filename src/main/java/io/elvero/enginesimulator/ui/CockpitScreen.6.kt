/*
 * Cockpit screen helpers for Compose: a modifier that shrinks and rounds a surface while it is
 * pressed, two wrappers that show Stage at the width the layout gives, and a composable that
 * places the physical panel and adds the controls only when the layout is not docked. Each Stage
 * wrapper copies the metrics with its own width, so the Stage gets the same width as its slot.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitLayout
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry

/**
 * Nothing changes while inert or while pressed is zero or less, so the layer keeps its default
 * scale and no clip.
 */
internal fun Modifier.pressScale(inert: Boolean, pressed: MutableFloatState): Modifier = this.graphicsLayer {
    if (!inert && pressed.value > 0f) {
        // Pressed 0.5 gives scale 0.95 and 14dp corners; pressed 1 gives 0.9 and 28dp.
        val scale = 1f - pressed.value * 0.100f
        scaleX = scale
        scaleY = scale
        shape = RoundedCornerShape((28 * pressed.value).dp)
        clip = true
    }
}

/**
 * Sets no offset or size itself, so the caller's modifier must place and size the inspection
 * stage.
 */
@Composable
internal fun inspectionStage(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    layout: CockpitLayout,
    modifier: Modifier,
    inner: @Composable (NativeViewportRuntime) -> Unit,
) = Stage(
    model,
    registry,
    metrics.copy(width = layout.inspectionWidth),
    inspecting = true,
    modifier = modifier,
    stageSurface = inner,
    false,
)

/**
 * The offset is from the left edge whatever the layout direction, and the slot width matches the
 * stageWidth passed to Stage in the metrics.
 */
@Composable
internal fun stageLayout(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    layout: CockpitLayout,
    inner: @Composable (NativeViewportRuntime) -> Unit,
) = Stage(
    model,
    registry,
    metrics.copy(width = layout.stageWidth),
    inspecting = false,
    modifier = Modifier
        .absoluteOffset(x = layout.stageX.dp)
        .width(layout.stageWidth.dp)
        .fillMaxHeight(),
    stageSurface = inner,
    false,
)

/**
 * The physical panel, followed by the controls when the layout isn't docked.
 */
@Composable
internal fun physicalLayoutContent(
    layout: CockpitLayout,
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    audioStatus: String?,
    showEnginePreview: Boolean,
    minimum: CockpitMetrics,
    dashMetrics: CockpitMetrics,
) {
    PhysicalLayout {
        CockpitContent(model, registry, showEnginePreview, minimum, dashMetrics, metrics, layout, audioStatus)
    }
    if (!layout.docked) {
        Controls(model, registry, metrics, audioStatus)
    }
}
