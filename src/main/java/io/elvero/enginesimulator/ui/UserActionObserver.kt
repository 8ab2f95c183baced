package io.elvero.enginesimulator.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import io.elvero.enginesimulator.app.AndroidAppModel

/**
 * Reports every new pointer-down to [app] as a user action. Events are observed in the
 * initial pass and are not consumed.
 */
suspend fun AwaitPointerEventScope.observeUserActions(app: AndroidAppModel) {
    while (true) {
        val changes = awaitPointerEvent(PointerEventPass.Initial).changes
        // Counts downs even if another handler already consumed them, and several pointers landing
        // in one event report a single action.
        if (changes.any { change -> change.changedToDownIgnoreConsumed() }) {
            app.onUserAction()
        }
    }
}
