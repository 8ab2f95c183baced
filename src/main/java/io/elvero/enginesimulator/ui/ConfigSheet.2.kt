package io.elvero.enginesimulator.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.ConfigSection
import io.elvero.enginesimulator.app.ConfigTabId
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigSheet(
    app: AndroidAppModel,
    metrics: CockpitMetrics,
    onEngine: (Int) -> Unit,
    notice: SnackbarHostState? = null,
    open: Boolean = true,
    onHidden: () -> Unit = ::emptyAction,
) {
    val selectedTab = app.configurationTab
    val keyboardSettingsOpen = rememberSaveable { createOpenState() }
    val largeFont = LocalDensity.current.fontScale >= 1.6f

    // Every tab switch starts the content at the top.
    val scrollState = rememberScrollState()
    LaunchedEffect(selectedTab) { scrollState.scrollTo(0) }

    // A requested custom-drive section is scrolled to once its anchor has been measured, and only
    // while the Transmission tab is shown; the request is consumed after the scroll.
    val customDriveAnchor = remember { SheetSectionAnchor() }
    val requestedConfigurationSection = app.configurationSection
    LaunchedEffect(requestedConfigurationSection, selectedTab) {
        if (app.configurationSection != ConfigSection.CUSTOM_DRIVE || selectedTab != ConfigTabId.TRANSMISSION) {
            return@LaunchedEffect
        }
        // This suspends until the anchor reports a non-null top, which happens after layout.
        val top = snapshotFlow { customDriveAnchor.top() }.filterNotNull().first()
        scrollState.scrollTo(blockStartScroll(top, scrollState.maxValue))
        // If the effect is cancelled first, for example by a tab switch, the request stays
        // pending.
        app.consumeConfigurationSection()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Shared close handling for the sheet, remembered per model.
    val sheetClose = remember(app) { SheetClose({ isConfigurationOpen(app) }, app::closeConfiguration) }
    // Watches the sheet's target value and animation state.
    LaunchedEffect(sheetState, sheetClose) {
        // A tick that begins animating the sheet to Hidden closes; the settled Hidden value before
        // the first show does not.
        snapshotFlow { sheetState.targetValue to sheetState.isAnimationRunning }.collect(MotionCollector(sheetClose))
    }

    // Opening shows the sheet again after a hide; closing hides it (unless it is already animating
    // towards Hidden), waits until it is no longer visible and then reports onHidden.
    val keepAlive = remember { mutableStateOf(false) }
    LaunchedEffect(open) {
        if (open) {
            // keepAlive is set only by a close made here. The sheet shows itself when first
            // composed, so show() is needed only to bring it back after such a hide.
            if (keepAlive.value) {
                keepAlive.value = false
                sheetState.show()
            }
        } else {
            keepAlive.value = true
            if (!(sheetState.isAnimationRunning && sheetState.targetValue == SheetValue.Hidden)) {
                try {
                    sheetState.hide()
                } catch (c: CancellationException) {
                    // hide() throws CancellationException when another animation, such as a drag,
                    // interrupts it. ensureActive() rethrows only if this effect itself was
                    // cancelled. Otherwise the code goes on to wait for the sheet to become
                    // invisible.
                    coroutineContext.ensureActive()
                }
            }
            // This waits on visibility rather than on hide() returning, so onHidden also runs
            // after an in-flight hide or an interrupted one, once the sheet is finally gone.
            snapshotFlow { sheetState.isVisible }.first { !it }
            onHidden()
        }
    }

    val sheetContainer = MaterialTheme.colorScheme.surface
    // A surface with luminance below one half counts as dark.
    val darkSheet = sheetContainer.luminance() < 0.5f

    ModalBottomSheet(
        onDismissRequest = sheetClose::dismissed,
        sheetState = sheetState,
        sheetMaxWidth = 480.dp,
        sheetGesturesEnabled = open,
        contentWindowInsets = { sheetWindowInsets() },
        // The bar flags follow the sheet surface: true on a light surface.
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = true,
            isAppearanceLightStatusBars = !darkSheet,
            isAppearanceLightNavigationBars = !darkSheet,
        ),
    ) {
        ConfigModalSheet(
            metrics = metrics,
            snackbarHostState = notice,
            model = app,
            keyboardSettingsOpen = keyboardSettingsOpen,
            initialTab = selectedTab,
            largeFont = largeFont,
            scrollState = scrollState,
            close = sheetClose,
            anchor = customDriveAnchor,
            onEngine = onEngine,
        )
    }
}
