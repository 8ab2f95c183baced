package io.elvero.enginesimulator.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One row of the licences list: the entry's name over its licence and version; a tap opens its text. */
@Composable
internal fun LicensesEntryItem(entries: List<LicenseNotices.Entry>, index: Int, onSelect: (String) -> Unit) {
    val entry = entries[index]
    ListItem(
        headlineContent = { Text(entry.name) },
        supportingContent = { Text(entry.detail) },
        modifier = Modifier.clickable { onSelect(entry.id) },
    )
}
