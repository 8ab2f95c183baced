/*
 * Draws the header of a configuration sheet: a title row with a keyboard-settings button, then a
 * strip of tabs. It keeps no state of its own. The caller supplies the selected tab, and taps are
 * sent back through the callbacks, so the caller owns the selection.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.ConfigTabId

// Sheet title row with the keyboard settings button, followed by one tab per configuration section.
@Composable
internal fun ConfigSheetHeader(
    selectedTab: ConfigTabId,
    onSelectTab: (ConfigTabId) -> Unit,
    onOpenKeyboardSettings: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all leftover width, which pushes the button to the end of the row. The
        // heading semantics lets screen-reader users jump to the title.
        Text(
            stringResource(R.string.sheet_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        // The test tag lets UI tests find this button.
        TextButton(
            onClick = onOpenKeyboardSettings,
            modifier = Modifier.testTag("keyboardSettingsButton"),
        ) {
            Text("\u2328")
        }
    }
    // Using the ordinal as the index works because the tabs below are emitted in the enum's
    // declaration order. Tab i is therefore the entry whose ordinal is i.
    PrimaryTabRow(
        selectedTabIndex = selectedTab.ordinal,
        containerColor = Color.Transparent,
    ) {
        // Each tab's test tag is "tab" plus the enum name, so an entry named General becomes
        // "tabGeneral". Titles wrap to at most two lines.
        ConfigTabId.entries.forEach { tab ->
            Tab(
                selected = selectedTab == tab,
                onClick = { onSelectTab(tab) },
                modifier = Modifier.minimumInteractiveComponentSize().testTag("tab" + tab.name),
                text = { Text(stringResource(tab.titleRes), maxLines = 2) },
                selectedContentColor = MaterialTheme.colorScheme.primary,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
