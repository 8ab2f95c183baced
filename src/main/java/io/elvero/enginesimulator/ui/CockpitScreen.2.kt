/*
 * Renders the cockpit: it tracks whether the configuration has ever been open, queues the
 * engine-return and reward notices into one snackbar host, and records where the cockpit sits on
 * screen. Both notice blocks follow the same order: resolve the string, start the snackbar from
 * the screen's coroutine scope, then mark the notice consumed on the app model. The accessibility
 * flag, snackbar state and measured bounds are then handed to SimulatorScreen, which shares them
 * with its children.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.persistence.EngineReturnNotice
import kotlinx.coroutines.launch

@Composable
fun CockpitScreen(app: AndroidAppModel, modifier: Modifier = Modifier) {
    // Latches true once the configuration has been opened, so the accessibility
    // focus return still sees it as active after the configuration closes.
    val settingsWasEverOpen = remember(app) { mutableStateOf(app.configurationOpen) }
    // The latch is written inside SideEffect, so the change happens only after this composition
    // commits rather than mid-composition; that write then triggers one more recomposition with
    // the latch set.
    if (app.configurationOpen && !settingsWasEverOpen.value) {
        SideEffect { settingsWasEverOpen.value = true }
    }
    val settingsA11yActive = app.configurationOpen || settingsWasEverOpen.value
    SettingsAccessibilityFocusReturn(app, settingsA11yActive)
    val padding = currentCockpitInsets()
    val density = LocalDensity.current
    val appContext = LocalContext.current

    val consoleToolsBounds = remember { mutableStateOf<Rect?>(null) }
    val cockpitOriginInRoot = remember { mutableStateOf(Offset.Zero) }
    val notices = remember { SnackbarHostState() }
    val noticeScope = rememberCoroutineScope()
    // Only EXPIRED selects its own message; every other reason falls back to the unavailable text.
    app.engineReturnNotice?.let { reason ->
        val message =
            stringResource(
                if (reason == EngineReturnNotice.EXPIRED) {
                    R.string.engine_pass_expired
                } else {
                    R.string.engine_pass_unavailable
                },
            )
        LaunchedEffect(reason, message) {
            // The snackbar runs in noticeScope, which is tied to the screen rather than to this
            // effect, so it keeps showing even if the effect leaves composition once the notice is
            // consumed.
            noticeScope.launch { showEngineReturnNotice(notices, message) }
            app.consumeEngineReturnNotice()
        }
    }
    // Announces the engine that a reward has just unlocked.
    app.rewardToastEngine?.let { index ->
        val name = app.catalog.engines.getOrNull(index)?.key
            ?.let { stringResource(CockpitPresentation.engineNameRes(it)) }.orEmpty()
        val message = stringResource(R.string.ad_toast, name)
        LaunchedEffect(index, message) {
            noticeScope.launch { showRewardToast(notices, message) }
            app.consumeRewardToast()
        }
    }
    val rewardNoticeWindow = rewardNoticeWindow(settingsA11yActive)

    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .background(Palette.paperSide)
                .onGloballyPositioned { cockpitOriginInRoot.value = it.positionInRoot() },
    ) {
        SimulatorScreen(padding, app, appContext, density, rewardNoticeWindow, notices, settingsA11yActive, settingsWasEverOpen, consoleToolsBounds, cockpitOriginInRoot)
    }
}
