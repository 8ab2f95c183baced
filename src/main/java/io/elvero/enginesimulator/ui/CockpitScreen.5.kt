/*
 * Lays out the cockpit screen as one full-size box that observes user actions and routes pointer
 * input through the touch-region registry, then picks one of three arrangements. In inspection
 * mode the stage fills an inspection-width column, with an optional banner pinned at the bottom.
 * Otherwise the stage sits either beside a controls column or above it in a single scrolling
 * column. The controls and the banner slot are built once as composable lambdas, so both
 * non-inspection arrangements reuse the same content.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.BannerSlotState
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitInsetsDp
import io.elvero.enginesimulator.cockpit.CockpitLayout
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.cockpitPointerSurface

@Composable
internal fun CockpitScreenContent(
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    layout: CockpitLayout,
    reducedMotion: Boolean,
    bannerHeight: Double,
    controlWidth: Double,
    insets: CockpitInsetsDp,
    backProgress: MutableFloatState,
    metrics: CockpitMetrics,
    stageContent: @Composable (NativeViewportRuntime) -> Unit,
    bannerContent: @Composable (Double, Boolean) -> Unit,
    inputMetrics: CockpitMetrics,
    audioStatus: String?,
    showEnginePreview: Boolean,
    clusterMetrics: CockpitMetrics,
    bannerMode: BannerSlotState.Mode,
    stageHeight: Double,
    compact: Boolean,
    stageOverlay: Boolean,
) {
    // The action observer and pointer surface wrap the whole screen, so input is handled the same
    // way in every branch below, including inspection.
    val modifier = Modifier.fillMaxSize()
        .userActionObserver(model)
        .cockpitPointerSurface(registry, model.input)

    Box(modifier = modifier) {
        if (model.inspecting) {
            // absoluteOffset ignores layout direction, so layout.stageX is always measured from
            // the box's left edge.
            val stage = Modifier
                .absoluteOffset(x = layout.stageX.dp)
                .width(layout.inspectionWidth.dp)
                .fillMaxHeight()
                .pressScale(reducedMotion, backProgress)
            PhysicalLayout {
                inspectionStage(model, registry, metrics, layout, stage, stageContent)
            }
            // A banner height of zero or less skips the banner entirely; in this branch the banner
            // content is always passed true as its second argument.
            if (bannerHeight > 0) {
                Box(modifier = Modifier.width(controlWidth.dp)
                    .align(androidx.compose.ui.Alignment.BottomCenter)) {
                    bannerContent(bannerHeight, true)
                }
            }
        } else {
            // In side-by-side mode the stage is drawn here on its own, while the controls get a
            // separate column positioned at layout.controlX.
            if (layout.sideBySide) {
                PhysicalLayout {
                    stageLayout(model, registry, metrics, layout, stageContent)
                }
            }

            // Kept as lambdas so the side-by-side and stacked branches call the same content
            // without repeating the argument lists.
            val controlsColumn: @Composable () -> Unit = {
                physicalLayoutContent(layout, model, registry, inputMetrics, audioStatus, showEnginePreview, metrics, clusterMetrics)
            }
            val bannerSlot: @Composable () -> Unit = {
                BannerSlotContent(model, registry, metrics, bannerHeight, insets, bannerContent, bannerMode)
            }

            if (layout.sideBySide) {
                // Paper is painted before the top padding and BannerSurfaceColor after it, so the
                // inset strip shows paper and everything below insets.top shows the banner
                // surface.
                Column(
                    modifier = Modifier.absoluteOffset(x = layout.controlX.dp)
                        .width(controlWidth.dp)
                        .fillMaxHeight()
                        .background(Palette.paper)
                        .padding(top = insets.top.dp)
                        .background(BannerSurfaceColor)
                ) {
                    // weight(1f) gives the scrolling controls all the height the banner slot
                    // leaves, keeping the banner at the bottom; Arrangement.Center centres the
                    // controls when they are shorter than that space.
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                            .verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        controlsColumn()
                    }
                    bannerSlot()
                }
            } else {
                val stagePanel: @Composable () -> Unit = {
                    StageLayout(model, registry, metrics, layout, stageHeight, stageContent, compact)
                }
                // In stacked mode the stage and controls share one scroll state, so a non-overlaid
                // stage scrolls away together with the controls.
                Box(
                    modifier = Modifier.absoluteOffset(x = layout.stageX.dp).width(layout.stageWidth.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                        // An overlaid stage only reserves its height here and is drawn above the scrolling column.
                        if (stageOverlay) {
                            Spacer(Modifier.fillMaxWidth().height(stageHeight.dp))
                        } else {
                            stagePanel()
                        }
                        // The controls keep controlWidth and are centred inside the stage-wide
                        // column.
                        Column(
                            modifier = Modifier.width(controlWidth.dp).align(androidx.compose.ui.Alignment.CenterHorizontally)
                        ) {
                            controlsColumn()
                            bannerSlot()
                        }
                    }
                    // Drawn after the column, so it paints on top of it in the Box and stays put
                    // while the column scrolls beneath; the spacer keeps the first controls from
                    // starting under it.
                    if (stageOverlay) {
                        stagePanel()
                    }
                }
            }
        }
    }
}
