package io.elvero.enginesimulator.ui

import android.os.Build
import android.view.Window
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.ConfigTabId
import io.elvero.enginesimulator.cockpit.CockpitMetrics

internal fun emptyAction() {}

internal fun createOpenState(): MutableState<Boolean> = mutableStateOf(false)

internal fun isConfigurationOpen(model: AndroidAppModel): Boolean = model.configurationOpen

// The sheet draws edge to edge, so it takes no window insets of its own.
@Composable
internal fun sheetWindowInsets(): WindowInsets = WindowInsets(0, 0, 0, 0)

@Composable
@Suppress("UNUSED_PARAMETER")
internal fun ColumnScope.ConfigModalSheet(
    metrics: CockpitMetrics,
    snackbarHostState: SnackbarHostState,
    model: AndroidAppModel,
    openState: MutableState<Boolean>,
    initialTab: ConfigTabId,
    initialAngle: Boolean,
    scrollState: ScrollState,
    close: SheetClose,
    anchor: SheetSectionAnchor,
    onAngleScaleSelect: (Boolean) -> Unit,
) {
    // The parent is a DialogWindowProvider only when this composes inside a dialog. Otherwise the
    // window is null and the contrast call does nothing.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Keyed on the window, so a new dialog window gets a new lambda that targets it.
    val contrast = remember(dialogWindow) { { setNavigationBarContrast(dialogWindow) } }
    // SideEffect runs after every successful composition, so the flag is applied only once the
    // dialog window is in place.
    SideEffect(contrast)
    MaterialTheme(typography = keepingWords(MaterialTheme.typography)) {
        ConfigSheetContent(
            metrics = metrics,
            snackbarHostState = snackbarHostState,
            model = model,
            openState = openState,
            initialTab = initialTab,
            initialAngle = initialAngle,
            scrollState = scrollState,
            close = close,
            anchor = anchor,
            onAngleScaleSelect = onAngleScaleSelect,
        )
    }
}

// Stops the system from tinting the navigation bar behind the sheet's dialog window.
internal fun setNavigationBarContrast(window: Window?) {
    // The contrast property exists only from API 29 (Q); older devices and a null window are
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && window != null) {
        window.isNavigationBarContrastEnforced = false
    }
}
