package io.elvero.enginesimulator.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Material theme around the cockpit: Material 3's light scheme, like the light window
 * theme of the manifest. The sheets, dialogs and snackbars take their colours from it.
 */
@Composable
fun EngineSimulatorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
