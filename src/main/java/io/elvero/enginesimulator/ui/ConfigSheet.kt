/*
 * Shows the engine simulator's settings in a modal bottom sheet and picks which tab to draw from
 * the ConfigTabId passed in. Apart from the scroll position, it holds no state of its own: values
 * come in as parameters and every edit goes back out through the callbacks. The caller therefore
 * owns params and sound and must pass updated values back in. When engineLocked is true, a warning
 * banner is shown and the engine tab is made read-only.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.ConfigTabId

/**
 * The caller owns sheetState, so it decides when the sheet shows or hides; a swipe or outside tap
 * only reports through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigSheet(
    params: EngineParams,
    sound: SoundParams,
    tab: ConfigTabId,
    engineLocked: Boolean,
    onEngineChange: (EngineParams) -> Unit,
    onSoundChange: (SoundParams) -> Unit,
    onLoadPreset: (EnginePreset) -> Unit,
    onShareParams: () -> Unit,
    onShareRecording: () -> Unit,
    recordingAvailable: Boolean,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // The column scrolls so tall tab content stays reachable, and the bottom padding keeps the
        // last control off the sheet's edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(tab.titleRes),
                style = MaterialTheme.typography.titleLarge,
            )

            // The banner sits above every tab's content, not just the engine tab.
            if (engineLocked) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.sheet_locked_banner),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            when (tab) {
                // editable is the inverse of engineLocked, so a locked engine still shows its
                // values but cannot be edited here.
                ConfigTabId.ENGINE -> EngineTab(
                    params = params,
                    recordingAvailable = recordingAvailable,
                    editable = !engineLocked,
                    onEngineChange = onEngineChange,
                    onLoadPreset = onLoadPreset,
                    onShareParams = onShareParams,
                    onShareRecording = onShareRecording,
                )

                // Transmission edits go through onEngineChange, so they are stored in
                // EngineParams; this tab gets no locked flag.
                ConfigTabId.TRANSMISSION -> TransmissionTab(params, onEngineChange)

                // Sound edits go to their own callback with SoundParams, kept apart from engine
                // parameters.
                ConfigTabId.SOUND -> SoundTab(sound, onSoundChange)
            }
        }
    }
}
