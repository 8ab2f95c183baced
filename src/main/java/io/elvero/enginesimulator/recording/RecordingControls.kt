/*
 * Renders the recording toggle with its failure dialog, plus a share button for the latest clip.
 * Both read shared state from DriveRecordingState rather than from parameters. The toggle's label,
 * glyph and enabled state follow the current session phase. Clicks go straight to the caller's
 * callbacks, so phase changes happen elsewhere. The dialog appears whenever an error resource id
 * is set, and OK or dismissing it clears that id.
 */
package io.elvero.enginesimulator.recording

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.ui.ConsoleToolButton
import io.elvero.enginesimulator.ui.ConsoleToolGlyph
import java.util.Locale

@Composable
fun RecordingControls(
    disabled: Boolean,
    onRecord: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val session = DriveRecordingState.session
    val phase = session.phase
    val finish = stringResource(R.string.recording_stop)
    val label = when (phase) {
        RecordingPhase.IDLE -> stringResource(R.string.recording_start)
        RecordingPhase.REQUESTING, RecordingPhase.STARTING -> stringResource(R.string.recording_preparing)
        // A percentage is added only when progress is above zero. At 0 the bare finishing text
        // shows; at 42 it is followed by " 42%".
        RecordingPhase.FINISHING -> stringResource(R.string.recording_finishing) +
            if (DriveRecordingState.processingProgress > 0) " ${DriveRecordingState.processingProgress}%" else ""
        // Elapsed seconds become minutes and zero-padded seconds, so 75 reads "■ 1:15".
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        RecordingPhase.RECORDING -> String.format(Locale.ROOT, "■ %d:%02d", DriveRecordingState.elapsed / 60, DriveRecordingState.elapsed % 60)
    }
    val glyph = when (phase) {
        RecordingPhase.IDLE -> ConsoleToolGlyph.RECORD
        RecordingPhase.RECORDING -> ConsoleToolGlyph.STOP
        else -> ConsoleToolGlyph.BUSY
    }
    // The third argument is true while recording even if disabled, so a running recording can
    // still be stopped; otherwise it is true only when idle and not disabled. While recording, the
    // seventh argument drops the space after the stop mark ("■1:15"); otherwise it carries the
    // progress percentage or null.
    ConsoleToolButton(
        label,
        glyph,
        phase == RecordingPhase.RECORDING || (!disabled && phase == RecordingPhase.IDLE),
        onRecord,
        "recording.toggle",
        modifier,
        if (phase == RecordingPhase.RECORDING) label.replace("■ ", "■") else if (DriveRecordingState.processingProgress > 0) "${DriveRecordingState.processingProgress}%" else null,
        if (phase == RecordingPhase.RECORDING) finish else label,
    )
    // error holds a string resource id; setting it to null on dismiss or OK hides the dialog.
    DriveRecordingState.error?.let { detail ->
        AlertDialog(
            onDismissRequest = { DriveRecordingState.error = null },
            confirmButton = { TextButton({ DriveRecordingState.error = null }) { Text("OK") } },
            title = { Text(stringResource(R.string.recording_failed)) },
            text = { Text(stringResource(detail)) },
        )
    }
}

@Composable
fun RecentRecordingShareButton(
    disabled: Boolean,
    onShare: () -> Unit,
) {
    // The button is hidden unless a clip exists and no recording is in progress or being
    // finalized.
    if (DriveRecordingState.clip == null || DriveRecordingState.session.phase != RecordingPhase.IDLE) return
    Button(
        onClick = onShare,
        modifier = Modifier
            .widthIn(max = 160.dp)
            .testTag("recording.recent"),
        enabled = !disabled,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xD9151D2C), contentColor = Color.White),
    ) {
        Icon(Icons.Default.IosShare, stringResource(R.string.recording_share), Modifier.height(18.dp))
    }
}
