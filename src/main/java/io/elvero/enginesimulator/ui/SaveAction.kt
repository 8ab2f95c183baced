package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import kotlinx.coroutines.CoroutineScope

// Wraps save as a no-argument action for the editor's confirm button.
internal fun saveAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    editorKind: MutableState<String>,
    status: MutableState<Int?>,
    editorId: MutableState<String>,
    draftRaw: MutableState<String>,
    name: MutableState<String?>,
    app: AndroidAppModel,
    savedNotice: String,
    deletedNotice: String,
    notice: SnackbarHostState,
    library: MutableState<StudioSetupLibrary?>,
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
