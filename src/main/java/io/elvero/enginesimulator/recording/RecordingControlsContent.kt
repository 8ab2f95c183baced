/*
 * Holds reusable composable lambdas for the recording controls: a title, a button that clears
 * DriveRecordingState.error, and row labels.
 */
package io.elvero.enginesimulator.recording

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.R

/** Shared composable lambdas used by the recording controls. */
internal object RecordingControlsContent {
    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.recording_title))
    }

    // Button that dismisses the current recording error.
    internal val dismissErrorButton: @Composable () -> Unit = {
        TextButton(onClick = { DriveRecordingState.error = null }, content = closeLabel)
    }

    /**
     * The dismiss button reads this only when its lambda runs, so declaring it after
     * dismissErrorButton works. It must stay a RowScope lambda to fit TextButton's content slot.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.recording_close))
    }

    /**
     * Kept to one 12sp line with an ellipsis, so long text is cut off rather than wrapping.
     */
    internal val recentLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.recording_recent),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
