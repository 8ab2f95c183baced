/*
 * Shows the ad diagnostics text from AndroidAdDiagnostics in a scrollable, selectable dialog, with
 * a support reference line when one exists. The Share button sends the same text through a system
 * chooser as a plain-text message. If the chooser cannot be launched, an error line appears above
 * the preview.
 */
package io.elvero.enginesimulator.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAdDiagnostics

@Composable
fun AdDiagnosticsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so a new diagnostics object is built only when the context changes.
    val diagnostics = remember(context) { AndroidAdDiagnostics.forContext(context) }
    // Computed once for the dialog's lifetime, so the preview and the shared text are always the
    // same string.
    val exportText = remember { diagnostics.exportText() }
    val supportReference = remember { diagnostics.supportReference() }
    // stringResource is composable and cannot be called inside onClick, so the subject is resolved
    // here and captured by the click lambda.
    val subject = stringResource(R.string.ad_diagnostics_subject)
    // Set again by every share attempt, so a later successful launch clears the error.
    var shareFailed by remember { mutableStateOf(false) }

    AlertDialog(
        modifier = Modifier.testTag("adDiagnosticsDialog"),
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ad_diagnostics_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(stringResource(R.string.ad_diagnostics_notice))
                // When the reference is null, its line is left out entirely.
                if (supportReference != null) {
                    Text(stringResource(R.string.ad_diagnostics_reference, supportReference))
                }
                if (shareFailed) {
                    Text(
                        stringResource(R.string.ad_diagnostics_share_failed),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Makes the preview selectable, so the text can still be copied by hand if sharing
                // fails.
                SelectionContainer {
                    Text(
                        exportText,
                        modifier = Modifier.testTag("adDiagnosticsPreview"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("adDiagnosticsShare"),
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // Plain-text type, so any app that accepts shared text can appear in the
                        // chooser.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, subject)
                        // Recipients are passed as an array because EXTRA_EMAIL expects a String
                        // array, which email apps use to prefill the To field.
                        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app-support.example"))
                        putExtra(Intent.EXTRA_TEXT, exportText)
                    }
                    shareFailed = runCatching {
                        // startActivity throws when no activity can handle the intent; runCatching
                        // turns that into shareFailed = true instead of a crash.
                        context.startActivity(Intent.createChooser(intent, subject))
                    }.isFailure
                }
            ) {
                Text(stringResource(R.string.ad_diagnostics_share))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Does the same as dismissing outside the dialog: it only calls onDismiss.
                Text(stringResource(R.string.ad_diagnostics_close))
            }
        }
    )
}
