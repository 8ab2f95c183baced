/*
 * Composes the cockpit as a full-size vertical stack: a pre-run status panel, then the RPM stage,
 * then the console only when attention mode is off. A static composition local carries a bounds
 * callback that does nothing by default.
 */
package io.elvero.enginesimulator.ui

// Out of the build (see README): a CockpitScreen overload made of names that exist nowhere, and a
// second LocalConsoleToolsBounds (the one built is in CockpitScreen.3.kt, with this file's other
// helpers).

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor

@Composable
fun CockpitScreen(
    model: AndroidAppModel,
    attentionMode: Boolean,
    breathingAlpha: Float,
    onOpenAudioSettings: () -> Unit,
) {
    // The children are spaced by ShellHeaderGap, and ShellStackGap insets them on both sides.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = DT.Motion.ShellStackGap),
        verticalArrangement = Arrangement.spacedBy(DT.Motion.ShellHeaderGap),
    ) {
        PreRunStatusPanel(model)
        CockpitRpmStage(model, attentionMode, breathingAlpha)
        // In attention mode the console is not composed at all, so the audio-settings callback
        // cannot fire.
        if (!attentionMode) {
            CockpitConsole(model, onOpenAudioSettings)
        }
    }
}

/**
 * The default lambda ignores the Rect, so reading this without a provider is harmless.
 */
private val LocalConsoleToolsBounds = staticCompositionLocalOf<((Rect) -> Unit)> { {} }
