/*
 * Sets up the configuration sheet that runs inside a dialog window. ConfigModalSheet finds the
 * dialog's window, turns off the navigation bar contrast on it after each composition, and wraps
 * ConfigSheetBody in a theme whose text styles keep phrases whole when breaking lines. The other
 * helpers provide initial state, a width for option codes, tab titles, tap hooks, help text and
 * option grouping for the sheet's content.
 */
package io.elvero.enginesimulator.ui

import android.os.Build
import android.view.Window
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.ConfigTabId
import io.elvero.enginesimulator.cockpit.CockpitMetrics

/**
 * A no-op for places that need a callback but should do nothing.
 */
internal fun emptyAction() {}

/**
 * Starts closed (false). Nothing remembers this state here, so the caller must keep it across
 * recompositions, for example with remember.
 */
internal fun createOpenState(): MutableState<Boolean> = mutableStateOf(false)

internal fun isConfigurationOpen(model: AndroidAppModel): Boolean = model.configurationOpen

// The sheet draws edge to edge, so it takes no window insets of its own.
@Composable
internal fun sheetWindowInsets(): WindowInsets = WindowInsets(0, 0, 0, 0)

/**
 * Forwards its arguments to ConfigSheetBody. initialTab becomes id and largeFont becomes
 * headerInScroll, so a large font moves the header into the scrolling content.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
internal fun ColumnScope.ConfigModalSheet(
    metrics: CockpitMetrics,
    snackbarHostState: SnackbarHostState?,
    model: AndroidAppModel,
    keyboardSettingsOpen: MutableState<Boolean>,
    initialTab: ConfigTabId,
    largeFont: Boolean,
    scrollState: ScrollState,
    close: SheetClose,
    anchor: SheetSectionAnchor,
    onEngine: (Int) -> Unit,
) {
    // The parent of a view inside a dialog provides its window. Outside a dialog the cast fails
    // and the result is null, which setNavigationBarContrast ignores.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Keyed on dialogWindow, so the same lambda is reused until the window changes. SideEffect
    // then runs it after every successful composition.
    val contrast = remember(dialogWindow) { { setNavigationBarContrast(dialogWindow) } }
    SideEffect(contrast)
    // Builds on the current theme's typography, so every descendant that reads
    // MaterialTheme.typography gets phrase line breaking.
    MaterialTheme(typography = MaterialTheme.typography.keepingWords()) {
        ConfigSheetBody(
            metrics = metrics,
            hostState = snackbarHostState,
            model = model,
            keyboardSettingsOpen = keyboardSettingsOpen,
            id = initialTab,
            headerInScroll = largeFont,
            scrollState = scrollState,
            close = close,
            anchor = anchor,
            onEngine = onEngine,
        )
    }
}

// Stops the system from tinting the navigation bar behind the sheet's dialog window.
internal fun setNavigationBarContrast(window: Window?) {
    // The contrast property exists only from API 29 (Q). On older versions, or with no window,
    // nothing changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && window != null) {
        window.isNavigationBarContrastEnforced = false
    }
}

/** Simple line breaking that keeps whole phrases together. */
val sheetLineBreak: LineBreak = LineBreak.Simple.copy(wordBreak = LineBreak.WordBreak.Phrase)

/** Width for an option code: three times the labelLarge font size. */
@Composable
fun optionCodeWidth(): Dp = with(LocalDensity.current) {
    (MaterialTheme.typography.labelLarge.fontSize * 3f).toDp()
}

/**
 * The [Typography] with every text style's line-breaking set to [sheetLineBreak].
 */
fun Typography.keepingWords(): Typography {
    // Changes only lineBreak and keeps every other style attribute.
    fun TextStyle.keep() = copy(lineBreak = sheetLineBreak)
    return copy(
        displayLarge = displayLarge.keep(),
        displayMedium = displayMedium.keep(),
        displaySmall = displaySmall.keep(),
        headlineLarge = headlineLarge.keep(),
        headlineMedium = headlineMedium.keep(),
        headlineSmall = headlineSmall.keep(),
        titleLarge = titleLarge.keep(),
        titleMedium = titleMedium.keep(),
        titleSmall = titleSmall.keep(),
        bodyLarge = bodyLarge.keep(),
        bodyMedium = bodyMedium.keep(),
        bodySmall = bodySmall.keep(),
        labelLarge = labelLarge.keep(),
        labelMedium = labelMedium.keep(),
        labelSmall = labelSmall.keep(),
    )
}

/**
 * The when has no else branch, so it must list every ConfigTabId value to compile.
 */
internal val ConfigTabId.titleRes: Int
    get() = when (this) {
        ConfigTabId.ENGINE -> R.string.sheet_tab_engine
        ConfigTabId.TRANSMISSION -> R.string.sheet_tab_transmission
        ConfigTabId.SOUND -> R.string.sheet_tab_sound
    }

// Runs the sheet tap hook before the given action.
fun AndroidAppModel.tapped(action: () -> Unit): () -> Unit = {
    sheetTap()
    action()
}

@Composable
fun HelpText(text: String, modifier: Modifier = Modifier) {
    // When shown inside ConfigModalSheet, bodyMedium carries sheetLineBreak, so the help text
    // keeps phrases together.
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun OptionGroup(content: @Composable () -> Unit) {
    // selectableGroup marks the column as one group of selectable items for accessibility
    // services. spacedBy puts 8.dp between children but none before the first or after the last.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Content runs in the Column's scope, so each child stacks vertically with the spacing
        // above.
        content()
    }
}
