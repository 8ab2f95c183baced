/*
 * Shows the app's open-source license notices in a full-screen dialog that switches between a list
 * and a single entry's text. The notices are loaded off the main thread, and a spinner shows until
 * they arrive. A single saved entry id picks the mode: null shows the list, and a matching id
 * shows that entry. Tapping a list entry sets the id. The back gesture and the top-bar button
 * clear the id, or close the dialog when it is already clear. Known section keys are turned into
 * localized headings, and any other key is shown as is.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.activity.compose.BackHandler
import io.elvero.enginesimulator.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the bundled open-source [LicenseNotices] in a full-screen dialog: the list of
 * entries, or the full text of the entry selected by [selectedId].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicensesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // produceState has no keys, so the load runs once while the dialog stays in composition. It
    // starts as null, which keeps the spinner branch below active until loading finishes.
    val notices = produceState<LicenseNotices?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { LicenseNotices.load(context) }
    }.value
    // Id of the entry whose text is shown; null shows the list. Saved across configuration changes.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Searches every section's entries in order and takes the first whose id equals selectedId. It
    // is null when notices are still loading, when selectedId is null, or when no entry matches.
    // For example, a saved id restored before loading finishes shows the spinner, then the entry's
    // text once the notices are loaded.
    val selected = notices?.sections?.asSequence()?.flatMap { it.entries }
        ?.firstOrNull { it.id == selectedId }

    // usePlatformDefaultWidth = false lets the dialog take the full screen width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // In detail mode, back pops to the list; in list mode, back closes the dialog.
        BackHandler(enabled = selected != null) { selectedId = null }
        // The test tags, including the navigation button's tag below, change with the mode so UI
        // tests can tell the list and detail states apart.
        Scaffold(
            modifier = Modifier.fillMaxSize().testTag("licensesDialog"),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = selected?.name ?: stringResource(R.string.info_licenses_title),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (selected != null) selectedId = null else onDismiss()
                            },
                            modifier = Modifier.testTag(if (selected != null) "licensesBack" else "licensesClose"),
                        ) {
                            // The icon and its content description follow the same selected !=
                            // null check as onClick, so the visible action always matches what a
                            // tap does.
                            Icon(
                                painter = painterResource(
                                    if (selected != null) R.drawable.ic_ms_arrow_back else R.drawable.ic_ms_close,
                                ),
                                contentDescription = stringResource(
                                    if (selected != null) R.string.licenses_back else R.string.licenses_close,
                                ),
                            )
                        }
                    },
                )
            },
        ) { innerPadding ->
            when {
                notices == null -> Box(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shown only while the notices are still loading.
                    CircularProgressIndicator()
                }
                // SelectionContainer lets the user select and copy the license text.
                selected != null -> SelectionContainer(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                ) {
                    // The padding comes after verticalScroll, so it sits inside the scrolled
                    // content and moves with the text rather than staying fixed at the edges.
                    Text(
                        text = notices.text(selected),
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                            .testTag("licensesText"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("licensesList"),
                    contentPadding = innerPadding,
                ) {
                    // The list uses contentPadding instead of modifier padding, so items can
                    // scroll into the bar area while still starting clear of it. Each section adds
                    // one header item, then its entries. Header keys carry a "section:" prefix,
                    // and entry ids must be unique across all sections because LazyColumn rejects
                    // duplicate keys.
                    notices.sections.forEach { section ->
                        item(key = "section:${section.id}") {
                            // The heading semantics let accessibility services jump from section
                            // to section.
                            Text(
                                text = sectionTitle(section.title),
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)
                                    .semantics { heading() },
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        // Keying each item by its entry id keeps item state attached to the right
                        // entry if the list changes. The value passed to onSelect becomes
                        // selectedId, which switches the dialog to that entry's text.
                        items(
                            count = section.entries.size,
                            key = { section.entries[it].id },
                        ) { index ->
                            LicensesEntryItem(section.entries, index, onSelect = { selectedId = it })
                        }
                    }
                }
            }
        }
    }
}

// Maps known section keys to localized titles; any other title is shown as is.
@Composable
private fun sectionTitle(key: String): String = when (key) {
    "licenses.section.app" -> stringResource(R.string.licenses_section_app)
    "licenses.section.gms" -> stringResource(R.string.licenses_section_gms)
    else -> key
}
