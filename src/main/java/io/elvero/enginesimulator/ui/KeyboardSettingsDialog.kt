/*
 * Shows a dialog that lists every keyboard command with its current binding, lets the user rebind
 * one command at a time or reset all of them, and shows any setting error. All state is read from
 * app.keyboardSettings on each recomposition. Tapping a row calls app.beginKeyboardBinding, which
 * sets settings.capturing. While that value is non-null, a second dialog takes focus and passes
 * the next plain key press to app.captureKeyboardBinding. Dismissing the capture dialog, pressing
 * its Cancel button, or removing this dialog from composition all call settings.cancel.
 */
package io.elvero.enginesimulator.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.KeyboardSettingError
import io.elvero.enginesimulator.input.KeyboardBindings
import io.elvero.enginesimulator.input.KeyboardCommand
import io.elvero.enginesimulator.input.labelRes
import io.elvero.enginesimulator.input.physicalKeyboardKey

@Composable
fun KeyboardSettingsDialog(
    app: AndroidAppModel, height: Dp, onDismiss: () -> Unit,
) {
    val settings = app.keyboardSettings
    // When this composable leaves composition, or app.keyboardSettings returns a different object,
    // settings.cancel is called, so a capture never stays open after the dialog is gone.
    DisposableEffect(settings) { onDispose(settings::cancel) }
    // Turning off the platform default width lets the Surface's own 560dp cap and the caller's
    // height decide the size.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .height(height)
                .padding(12.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(Modifier
                .padding(16.dp)
                .testTag("keyboardSettings")
            ) {
                Text(stringResource(R.string.keyboard_title), style = MaterialTheme.typography.titleLarge)
                // weight(1f) gives the scrolling area only the height left over after the title
                // and the Done button, so Done stays on screen when the list is long.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    Text(
                        stringResource(R.string.keyboard_help),
                        Modifier.padding(vertical = 16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Rows follow the declaration order of KeyboardCommand.entries. The ESCAPE row
                    // can never be clicked, and every row is disabled while settings.saving is
                    // true, so no new capture can start during a save.
                    KeyboardCommand.entries.forEach { command ->
                        ListItem(
                            headlineContent = { Text(stringResource(command.labelRes)) },
                            trailingContent = {
                                Text(
                                    KeyboardBindings.display(settings.bindings[command]),
                                    fontFamily = FontFamily.Monospace,
                                )
                            },
                            modifier = Modifier
                                .testTag("keyboardBinding-${command.name}")
                                .clickable(enabled = command != KeyboardCommand.ESCAPE && !settings.saving) {
                                    app.beginKeyboardBinding(command)
                                }
                        )
                    }
                    Text(
                        stringResource(R.string.keyboard_reserved),
                        Modifier.padding(vertical = 16.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = app::resetKeyboardBindings,
                        enabled = !settings.saving,
                        modifier = Modifier.testTag("keyboardReset"),
                    ) { Text(stringResource(R.string.keyboard_reset)) }
                    // The error is shown here only when no capture is open, because the capture
                    // dialog shows the same error itself. This keeps it from appearing twice.
                    if (settings.capturing == null) {
                        settings.error?.let {
                            Text(stringResource(it.messageRes), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                FilledTonalButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().testTag("keyboardDone"),
                ) { Text(stringResource(R.string.sheet_done)) }
            }
        }
    }
    // The capture dialog is a sibling of the Dialog, not a child, and it exists only while
    // capturing is non-null. Its FocusRequester is keyed on the command, so choosing another
    // command creates a new requester and asks for focus again.
    settings.capturing?.let { command ->
        val focus = remember(command) { FocusRequester() }
        // Focus is requested inside an effect because it can only be requested after composition.
        // Without focus, key events would never reach onPreviewKeyEvent.
        LaunchedEffect(command) { focus.requestFocus() }
        AlertDialog(
            onDismissRequest = settings::cancel,
            title = { Text(stringResource(command.labelRes)) },
            text = {
                Column(
                    Modifier
                        .testTag("keyboardCapture")
                        .focusRequester(focus)
                        .onPreviewKeyEvent { event ->
                            val native = event.nativeKeyEvent
                            // Modifier combinations and Shift+Tab are left to the system
                            val modified = native.isCtrlPressed || native.isAltPressed ||
                                native.isMetaPressed ||
                                (native.isShiftPressed && native.keyCode == AndroidKeyEvent.KEYCODE_TAB)
                            // Returning false passes the event on, so modifier combinations such
                            // as Ctrl+C and Shift+Tab keep their usual system meaning.
                            if (modified) return@onPreviewKeyEvent false
                            // Only the first key-down event records a binding. Key-up and
                            // auto-repeat events fall through to the final true and are consumed,
                            // so holding a key records it once.
                            if (native.action == AndroidKeyEvent.ACTION_DOWN &&
                                native.repeatCount == 0
                            ) {
                                // The raw key code is converted by physicalKeyboardKey. Any
                                // rejection from the model is then shown through settings.error
                                // below.
                                app.captureKeyboardBinding(
                                    physicalKeyboardKey(native.keyCode)
                                )
                            }
                            // Every event that reaches this point is consumed, so plain keys do
                            // nothing else while a capture is open.
                            true
                        }
                        .focusable()
                ) {
                    Text(stringResource(R.string.keyboard_capture))
                    settings.error?.let {
                        Text(
                            stringResource(it.messageRes),
                            Modifier.testTag("keyboardCaptureError"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = settings::cancel,
                    modifier = Modifier.testTag("keyboardCaptureCancel"),
                ) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }
}

/**
 * The when must cover every KeyboardSettingError value, so adding a new value will not compile
 * until it has a message here.
 */
private val KeyboardSettingError.messageRes: Int
    get() = when (this) {
        KeyboardSettingError.UNSUPPORTED -> R.string.keyboard_unsupported
        KeyboardSettingError.DUPLICATE -> R.string.keyboard_duplicate
        KeyboardSettingError.SAVE_FAILED -> R.string.keyboard_save_failed
    }
