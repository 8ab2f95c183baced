/*
 * Renders the body of a configuration sheet. A fixed-height column holds a tab header, a scrolling
 * list of options for the selected tab and a full-width Done button, and the surrounding Box can
 * layer a snackbar host and a keyboard settings dialog over them. Depending on headerInScroll, the
 * header sits either above the scroller or inside it, and both placements share one tab-selection
 * lambda. Taps pass through model.tapped before they reach the model or the close handler. The
 * shared keyboardSettingsOpen state connects the header's open action to the dialog's close
 * action.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.ConfigTabId
import io.elvero.enginesimulator.cockpit.CockpitMetrics

@Composable
internal fun ConfigSheetBody(
    model: AndroidAppModel,
    id: ConfigTabId,
    headerInScroll: Boolean,
    metrics: CockpitMetrics,
    close: SheetClose,
    anchor: SheetSectionAnchor,
    scrollState: ScrollState,
    keyboardSettingsOpen: MutableState<Boolean>,
    hostState: SnackbarHostState?,
    onEngine: (Int) -> Unit
) {
    // The scroller is a direct, weighted child of the sheet column so it has a bounded
    // height and scrolls.
    Box {
        // Fixing the height at metrics.systemSheetMaxHeight gives the weighted scroller below a
        // bounded space to fill, and the Done button keeps its place at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.systemSheetMaxHeight.dp)
                .testTag("sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // model.tapped returns a function, which the trailing () invokes at once. Keying on id
            // and model rebuilds the lambda when either one changes.
            val selectTab: (ConfigTabId) -> Unit = remember(id, model) {
                { tab -> model.tapped { model.selectConfigurationTab(tab) }() }
            }
            // The header either stays above the options or scrolls along with them.
            if (!headerInScroll) {
                // A header kept above the scroller gets the action that opens the keyboard
                // settings; one scrolling with the options gets the same action below.
                val openKeyboardSettings = remember(keyboardSettingsOpen) { { keyboardSettingsOpen.value = true } }
                ConfigSheetHeader(id, selectTab, openKeyboardSettings)
            }
            // Each time the scroller is positioned, its coordinates are written into
            // anchor.content, so code that holds the same anchor can measure against the scrolled
            // content.
            val scrollAnchor = remember {
                { coordinates: LayoutCoordinates -> anchor.content = coordinates }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .onGloballyPositioned(scrollAnchor)
                    .testTag("sheetScroll"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (headerInScroll) {
                    val openKeyboardSettings = remember(keyboardSettingsOpen) { { keyboardSettingsOpen.value = true } }
                    ConfigSheetHeader(id, selectTab, openKeyboardSettings)
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 34.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the selected tab's options are composed. TransmissionOptions also gets
                    // the anchor whose content this scroller fills in.
                    when (id) {
                        ConfigTabId.ENGINE -> EngineOptions(model, onEngine)
                        ConfigTabId.SOUND -> SoundOptions(model)
                        ConfigTabId.TRANSMISSION -> TransmissionOptions(model, anchor)
                    }
                }
            }
            // Here model.tapped wraps close::done without invoking it, so its result becomes the
            // click handler itself.
            val closeSheet = remember(model, close) { model.tapped(close::done) }
            // The bottom padding adds 16 dp to the bottom inset so the button clears the system
            // area, and heightIn keeps the button at least 48 dp tall.
            FilledTonalButton(
                onClick = closeSheet,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 24.dp,
                        top = 8.dp,
                        end = 24.dp,
                        bottom = (metrics.insets.bottom + 16.0).dp
                    )
                    .heightIn(min = 48.dp)
                    .testTag("sheetDone"),
                content = {
                    Text("Done", style = MaterialTheme.typography.labelLarge)
                }
            )
        }
        // The host's bottom padding stacks the inset, the button's 16 dp bottom padding, its 48 dp
        // minimum height and its 8 dp top padding, so notices sit just above Done; for example, a
        // 24 dp inset gives 96 dp.
        if (hostState != null) {
            RewardNoticeHost(
                state = hostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        start = 12.dp,
                        end = 12.dp,
                        bottom = (metrics.insets.bottom + 16.0 + 48.0 + 8.0).dp
                    )
            )
        }
        // The dialog exists only while the flag is true. Its close action sets the flag to false,
        // which removes the dialog on the next recomposition.
        if (keyboardSettingsOpen.value) {
            val closeKeyboardSettings = remember(keyboardSettingsOpen) { { keyboardSettingsOpen.value = false } }
            KeyboardSettingsDialog(model, metrics.systemSheetMaxHeight.dp, closeKeyboardSettings)
        }
    }
}
