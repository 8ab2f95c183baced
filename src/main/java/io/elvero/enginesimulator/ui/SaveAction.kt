/*
 * Runs the setup editor's confirm: it checks that the editor can act, marks it busy, then in a
 * coroutine deletes the pending setup or decodes and stores it. The library that comes back
 * replaces the shown one, the pending action and menu selection are cleared, and a saved or
 * deleted notice is shown. On failure the editor's status gets an error message id, and busy is
 * reset on every path. saveAction only binds the arguments into a lambda for a button.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.persistence.StudioSetup
import io.elvero.enginesimulator.persistence.StudioSetupEntry
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wraps save as a no-argument action for the editor's confirm button.
internal fun saveAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    editorKind: MutableState<String?>,
    status: MutableState<Int?>,
    editorId: MutableState<String>,
    draftRaw: MutableState<String>,
    name: MutableState<String>,
    app: AndroidAppModel,
    savedNotice: String,
    deletedNotice: String,
    notice: SnackbarHostState,
    library: MutableState<StudioSetupLibrary>,
    menu: MutableState<String?>,
): () -> Unit = {
    save(
        scope,
        busy,
        ready,
        editorKind,
        status,
        editorId,
        draftRaw,
        name,
        app,
        savedNotice,
        deletedNotice,
        notice,
        library,
        menu,
    )
}

/**
 * The editor's confirm: saves, renames or replaces the pending setup, or deletes it, then shows the
 * notice. The states are the editor's own.
 */
internal fun save(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    readyState: MutableState<Boolean>,
    pendingActionState: MutableState<String?>,
    statusState: MutableState<Int?>,
    pendingIdState: MutableState<String>,
    pendingRawState: MutableState<String>,
    pendingNameState: MutableState<String>,
    app: AndroidAppModel,
    saved: String,
    deleted: String,
    snackbarHostState: SnackbarHostState,
    libraryState: MutableState<StudioSetupLibrary>,
    menuSetupIdState: MutableState<String?>,
) {
    var busy by busyState
    val ready by readyState
    var pendingAction by pendingActionState
    var status by statusState
    val pendingId by pendingIdState
    val pendingRaw by pendingRawState
    val pendingName by pendingNameState
    var library by libraryState
    var menuSetupId by menuSetupIdState
    // Ignores repeated presses while a save runs, before the editor is ready, or when nothing is
    // pending.
    if (busy || !ready || pendingAction == null) return
    busy = true
    status = null
    // Copies the pending values now, so edits made while the coroutine runs do not change what is
    // saved.
    val kind = pendingAction
    val id = pendingId
    val raw = pendingRaw
    val submittedName = pendingName
    scope.launch {
        try {
            library = if (kind == "delete") {
                app.removeSavedSetup(id)
            } else {
                // A null decode fails requireNotNull with IllegalArgumentException, which is
                // caught below and reported as setup_save_failed.
                val setup = requireNotNull(
                    StudioSetup.decode(raw, app.catalog.engines.map { it.id }.toSet())
                ).copy(name = submittedName)
                // Every kind other than delete takes this path, including replace; only the
                // confirm label differs.
                app.saveSetupEntry(StudioSetupEntry(id, setup))
            }
            pendingAction = null
            menuSetupId = null
            val message = mapOf(
                R.string.setup_saved to saved,
                R.string.setup_deleted to deleted
            ).getValue(SavedSetupSheetCopy.noticeRes(kind))
            snackbarHostState.currentSnackbarData?.dismiss()
            // Launched separately so busy resets in finally without waiting for the notice to time
            // out or be dismissed.
            scope.launch { showSaveNotice(snackbarHostState, message) }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as a failed save.
            throw e
        } catch (e: Exception) {
            status = SavedSetupSheetCopy.failureRes(e)
        } finally {
            busy = false
        }
    }
}
