/*
 * Shows a setup button that opens a bottom sheet for saving, loading, renaming, replacing and
 * deleting named studio setups. The sheet reads the library from the app model when it opens and
 * shows either an error with a retry, a loading line, or the list of saved setups. Create, rename,
 * replace and delete all open one confirmation dialog, driven by the saveable pending action, id,
 * name and encoded setup. The dialog's confirm button passes these state holders to saveAction.
 * Loading a setup closes the sheet and runs in a scope that outlives the sheet.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.persistence.StudioSetup
import io.elvero.enginesimulator.persistence.StudioSetupEntry
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedSetupControls(
    app: AndroidAppModel,
    disabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Several values are kept as State holders as well as delegated vars, because saveAction
    // receives the holders themselves and reads and writes them from its click handler.
    val readyState = remember { mutableStateOf(false) }
    var ready by readyState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val libraryState = remember { mutableStateOf(StudioSetupLibrary()) }
    var library by libraryState
    var error by remember { mutableStateOf(false) }
    var reloadVersion by remember { mutableIntStateOf(0) }
    val statusState = remember { mutableStateOf<Int?>(null) }
    var status by statusState
    // The dropdown target and all pending editor fields use rememberSaveable, so an open menu or
    // dialog survives recreation. The library, ready, busy, error and status are plain remember
    // and are rebuilt.
    val menuSetupIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var menuSetupId by menuSetupIdState
    val pendingActionState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingAction by pendingActionState
    val pendingIdState = rememberSaveable { mutableStateOf("") }
    var pendingId by pendingIdState
    val pendingRawState = rememberSaveable { mutableStateOf("") }
    var pendingRaw by pendingRawState
    val pendingNameState = rememberSaveable { mutableStateOf("") }
    var pendingName by pendingNameState
    // This scope belongs to the whole control, not to the sheet, so work launched in it keeps
    // running after the sheet closes.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val saved = stringResource(R.string.setup_saved)
    val deleted = stringResource(R.string.setup_deleted)
    val defaultSetupName = stringResource(R.string.setup_default_name)
    val title = stringResource(R.string.setup_title)

    // Fills the pending fields for a dialog. Setting pendingAction non-null is what makes the
    // dialog appear, and menuSetupId is cleared so the dropdown closes.
    fun openEditor(action: String, entry: StudioSetupEntry? = null) {
        status = null
        pendingAction = action
        // Rename, replace and delete keep the entry's id so the confirm step targets that entry.
        // Create gets a fresh random id.
        pendingId = entry?.id ?: UUID.randomUUID().toString()
        // Pick the first numbered default name that no saved setup uses yet.
        var number = 1
        // If the formatted names for 1 and 2 are both taken, the loop stops at 3. An empty library
        // keeps 1.
        while (library.setups.any { it.setup.name == String.format(defaultSetupName, number) }) {
            number++
        }
        // pendingName must be set before pendingRaw, because the snapshot below is built with
        // pendingName.
        pendingName = entry?.setup?.name ?: String.format(defaultSetupName, number)
        // Rename and delete encode the stored setup unchanged. Replace and create encode a
        // snapshot of the current studio state under the chosen name.
        pendingRaw = (
            if (entry != null && action != "replace") entry.setup
            else app.currentStudioSetup(pendingName)
            ).encode()
        menuSetupId = null
    }

    // Opening the sheet clears leftover dialog, menu and status state and marks the list as not
    // ready, so no stale list shows before the read completes.
    ConsoleToolButton(
        title,
        ConsoleToolGlyph.SETUP,
        !disabled,
        {
            ready = false
            error = false
            pendingAction = null
            menuSetupId = null
            status = null
            app.openSavedSetup()
        },
        "setup.open",
        modifier
    )
    // Everything below exists only while the sheet is open. Closing it removes the effects, which
    // cancels a running read. Reopening composes them again, so the library is read anew each
    // time.
    if (!app.setupOpen) return

    // The handler returned by NoticeDisposer runs when the sheet leaves composition.
    DisposableEffect(Unit) { NoticeDisposer(snackbarHostState) }
    // Keyed on reloadVersion, so each Retry press restarts the read. Cancellation is rethrown so
    // that leaving the sheet is never shown as a read failure; any other exception sets error.
    LaunchedEffect(reloadVersion) {
        ready = false
        error = false
        try {
            // The library is assigned before ready turns true, so the list never renders with the
            // previous library.
            library = app.readSavedSetups()
            ready = true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = true
        }
    }
    // The editor decodes the pending raw setup against the set of catalog engine ids. Its result
    // may be null, and then no summary is shown.
    val editor: @Composable () -> Unit = {
        val kind = pendingAction
        val preview = StudioSetup.decode(pendingRaw, app.catalog.engines.map { it.id }.toSet())
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Any kind other than replace, rename or delete, including "create", uses the add
                // title.
                Text(
                    stringResource(
                        when (kind) {
                            "replace" -> R.string.setup_replace_confirm
                            "rename" -> R.string.setup_rename
                            "delete" -> R.string.setup_delete_confirm
                            else -> R.string.setup_add
                        }
                    ),
                    style = MaterialTheme.typography.titleSmall
                )
                // Only create and rename let the user edit the name. Replace and delete show the
                // entry's name as fixed text.
                if (kind == "create" || kind == "rename") {
                    OutlinedTextField(
                        value = pendingName,
                        onValueChange = { value ->
                            // Cap the name at 30 code points so surrogate pairs are never split.
                            val codePoints = value.codePoints().limit(30).toArray()
                            pendingName = String(codePoints, 0, codePoints.size)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setup.name"),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.setup_name)) },
                        singleLine = true
                    )
                } else {
                    Text(pendingName)
                }
                // Delete shows help text instead of a summary of what is being removed.
                if (preview != null && kind != "delete") {
                    SavedSetupSummary(app, preview)
                }
                if (kind == "delete") {
                    Text(
                        stringResource(R.string.setup_delete_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // status holds a string resource id, shown in the error colour while set.
                status?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                ) {
                    // Cancel closes the dialog by nulling pendingAction. Like every control here,
                    // it is disabled while busy.
                    TextButton(
                        onClick = {
                            pendingAction = null
                            status = null
                        },
                        enabled = !busy
                    ) { Text(stringResource(R.string.ad_diagnostics_close)) }
                    // Confirm needs a non-blank name, which for replace and delete comes from the
                    // entry. Delete uses the error colour pair to mark it as destructive.
                    Button(
                        onClick = saveAction(
                            scope, busyState, readyState, pendingActionState, statusState, pendingIdState,
                            pendingRawState, pendingNameState, app, saved, deleted, snackbarHostState,
                            libraryState, menuSetupIdState,
                        ),
                        modifier = Modifier.testTag("setup.save"),
                        enabled = !busy && pendingName.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (kind == "delete") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            contentColor = if (kind == "delete") MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary
                        )
                    ) {
                        // The label depends on both the action kind and whether an operation is in
                        // progress.
                        Text(stringResource(SavedSetupSheetCopy.confirmRes(kind, busy)))
                    }
                }
            }
        }
    }
    // Dismissing by swipe or scrim is ignored while busy, so the sheet stays open until the
    // operation ends. Skipping the partial state opens the sheet fully expanded.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) app.closeSavedSetup() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // imePadding and vertical scrolling keep the content reachable when the keyboard is
            // up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.titleLarge)
                // Exactly one of three states renders: read error, loading, or the ready list with
                // its controls.
                if (error) {
                    Text(
                        stringResource(R.string.setup_read_failed),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("setup.readError")
                    )
                    // Incrementing reloadVersion changes the LaunchedEffect key, which relaunches
                    // the read.
                    TextButton(onClick = { reloadVersion += 1 }) { Text("Retry") }
                } else if (!ready) {
                    Text(stringResource(R.string.setup_loading))
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            stringResource(R.string.setup_load_hint),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The limit of 5 here must stay equal to StudioSetupLibrary.MAXIMUM, which the
                        // add button's enabled check and the full notice below use.
                        Text(library.setups.size.toString() + "/5", style = MaterialTheme.typography.labelSmall)
                    }
                    // The empty message is an addition. The list column and the add button below
                    // still render, with the button label switched to the save text.
                    if (library.setups.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                stringResource(R.string.setup_empty),
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                stringResource(R.string.setup_empty_help),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (entry in library.setups) {
                            // Keying by entry id keeps each card's composition tied to its setup
                            // when entries are added or removed.
                            key(entry.id) {
                                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        val loadLabel = stringResource(R.string.setup_load_named, entry.setup.name)
                                        // The sheet closes first and the load runs in the
                                        // control-level scope, so closing the sheet does not
                                        // cancel the load.
                                        TextButton(
                                            onClick = {
                                                app.closeSavedSetup()
                                                scope.launch { loadSetupEntry(app, entry) }
                                            },
                                            enabled = !SavedSetupSheetCopy.loadDisabled(busy, disabled),
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("setup.load")
                                                .semantics {
                                                    // The button exposes one spoken label naming the
                                                    // setup. The inner column clears its own semantics,
                                                    // so the name, summary and hint texts are not
                                                    // announced separately.
                                                    contentDescription = loadLabel
                                                },
                                            shape = MaterialTheme.shapes.medium
                                        ) {
                                            Column(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(horizontal = 4.dp, vertical = 8.dp)
                                                    .clearAndSetSemantics { },
                                                verticalArrangement = Arrangement.spacedBy(6.dp)
                                            ) {
                                                Text(
                                                    entry.setup.name,
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    maxLines = 2,
                                                    style = MaterialTheme.typography.titleMedium
                                                )
                                                // The current state is built with this entry's name
                                                // before the == comparison, so only the
                                                // configuration decides whether the "applied" badge
                                                // shows.
                                                if (app.currentStudioSetup(entry.setup.name) == entry.setup) {
                                                    Text(stringResource(R.string.setup_applied), style = MaterialTheme.typography.labelSmall)
                                                }
                                                SavedSetupSummary(app, entry.setup)
                                                Text(stringResource(R.string.setup_load) + " ›", style = MaterialTheme.typography.labelMedium)
                                            }
                                        }
                                        val manageLabel = stringResource(R.string.setup_manage, entry.setup.name)
                                        Box {
                                            // Only one dropdown can be open, because expansion
                                            // compares each entry against the single saveable
                                            // menuSetupId.
                                            TextButton(
                                                onClick = { menuSetupId = entry.id },
                                                enabled = !busy,
                                                modifier = Modifier
                                                    .width(48.dp)
                                                    .testTag("setup.manage")
                                                    .semantics {
                                                        contentDescription = manageLabel
                                                    },
                                                contentPadding = PaddingValues(0.dp)
                                            ) {
                                                Text("⋮")
                                            }
                                            DropdownMenu(
                                                expanded = menuSetupId == entry.id,
                                                onDismissRequest = { menuSetupId = null }
                                            ) {
                                                // Each item opens the shared editor dialog with its
                                                // action, which also closes this menu.
                                                DropdownMenuItem(text = { Text("Rename") }, onClick = { openEditor("rename", entry) })
                                                DropdownMenuItem(text = { Text("Replace current setup") }, onClick = { openEditor("replace", entry) })
                                                DropdownMenuItem(text = { Text("Delete") }, onClick = { openEditor("delete", entry) })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Adding is blocked once the library reaches StudioSetupLibrary.MAXIMUM. For
                    // example, with 5 saved setups against a limit of 5, the button is disabled
                    // and the full notice shows.
                    OutlinedButton(
                        onClick = { openEditor("create") },
                        enabled = !busy && library.setups.size < StudioSetupLibrary.MAXIMUM,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setup.add")
                    ) {
                        Text(if (library.setups.isEmpty()) "+ " + stringResource(R.string.setup_save) else "+ " + stringResource(R.string.setup_add))
                    }
                    if (library.setups.size >= StudioSetupLibrary.MAXIMUM) {
                        Text(stringResource(R.string.setup_full), style = MaterialTheme.typography.bodySmall)
                    }
                }
                TextButton(
                    onClick = { app.closeSavedSetup() },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !busy
                ) {
                    Text(stringResource(R.string.ad_diagnostics_close))
                }
            }
            // The notice host overlays the bottom of the sheet. The 72 dp bottom padding places it
            // above the close button.
            RewardNoticeHost(
                snackbarHostState,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 72.dp)
            )
        }
    }
    // The dialog shows whenever a pending action is set, and that value is saveable, so it
    // reappears after recreation. Outside dismissal is ignored while busy.
    if (pendingAction != null) {
        BasicAlertDialog(
            onDismissRequest = {
                if (!busy) {
                    pendingAction = null
                    status = null
                }
            }
        ) {
            editor()
        }
    }
}

/**
 * Shows two detail lines for a setup: engine and transmission names, then exhaust, sound tune and
 * pop-sound state, each resolved through CockpitPresentation string resources. The engine and
 * transmission ids are first looked up in the app catalog. If either id is not found, the function
 * renders nothing, so a setup whose ids no longer appear in the catalog shows only its name on the
 * card.
 */
@Composable
private fun SavedSetupSummary(app: AndroidAppModel, setup: StudioSetup) {
    val engine = app.catalog.engines.firstOrNull { it.id == setup.engineId }
    val transmission = app.catalog.transmissions.firstOrNull { it.id == setup.transmissionId }
    if (engine != null && transmission != null) {
        Text(
            stringResource(CockpitPresentation.engineNameRes(engine.key)) + " · " +
                stringResource(CockpitPresentation.transmissionNameRes(transmission.key)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The pop line nests the on or off text inside the formatted setup_pops resource.
        Text(
            stringResource(CockpitPresentation.exhaustNameRes(setup.exhaustId)) + " · " +
                stringResource(CockpitPresentation.tuneNameRes(setup.soundTuneId)) + " · " +
                stringResource(
                    R.string.setup_pops,
                    stringResource(if (setup.popSoundOn) R.string.pop_on else R.string.pop_off)
                ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
