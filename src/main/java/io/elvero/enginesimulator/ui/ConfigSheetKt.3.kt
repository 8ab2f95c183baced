/*
 * Renders one option as a Material 3 ListItem whose click handling, colors and trailing element
 * depend on the selection flags. When a layout probe comes from the composition local and the row
 * has a tag, the row reports its bounds to that probe each time it is positioned.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// A single selectable row with a title, supporting content, an optional code label and badge,
// and a trailing radio button or icon.
@Composable
internal fun OptionRow(
    title: String,
    supporting: @Composable () -> Unit,
    code: String?,
    badge: String?,
    selected: Boolean,
    showSelection: Boolean,
    trailingIcon: Int?,
    tag: String?,
    action: () -> Unit,
) {
    // Null when no probe is provided, in which case the row skips bounds reporting.
    val probe = LocalSheetLayoutProbe.current
    // Keying on whether a badge exists recreates the ListItem subtree, and its remembered state,
    // when the badge appears or disappears; changing only the badge text keeps it.
    key(badge == null) {
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .then(
                    if (showSelection) {
                        // The radio role exposes the selected state to accessibility; the
                        // RadioButton below has a null onClick, so taps anywhere on the row go to
                        // this handler.
                        Modifier.selectable(selected = selected, onClick = action, role = Role.RadioButton)
                    } else {
                        // Here the row acts as a plain button, though the selected flag still
                        // picks the highlighted colors.
                        Modifier.clickable(onClick = action, role = Role.Button)
                    },
                )
                .then(if (tag != null) Modifier.testTag(tag) else Modifier)
                .then(if (probe != null && tag != null) {
                    // Report this row's on-screen bounds to the sheet layout probe
                    Modifier.onGloballyPositioned { coordinates ->
                        probe.report(tag, coordinates.layoutBounds(), false)
                    }
                } else {
                    Modifier
                }),
            colors = if (selected) {
                ListItemDefaults.colors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    headlineColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    leadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            } else {
                // Unselected rows keep a transparent container so the background behind the list
                // shows through.
                ListItemDefaults.colors(containerColor = Color.Transparent)
            },
            supportingContent = { Column {
                supporting()
                badge?.let { Text(text = it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
            } },
            headlineContent = { Text(title) },
            leadingContent = code?.let {
                {
                    // The code label is limited to one line within the width from
                    // optionCodeWidth().
                    Text(text = it, modifier = Modifier.width(optionCodeWidth()), style = MaterialTheme.typography.labelLarge, maxLines = 1)
                }
            },
            trailingContent = if (showSelection) {
                { RadioButton(selected = selected, onClick = null) }
            } else if (trailingIcon != null) {
                { SymbolIcon(trailingIcon, 20.dp, MaterialTheme.colorScheme.onSurfaceVariant) }
            } else {
                // trailingIcon is only shown when showSelection is false; with neither, the
                // trailing slot stays empty.
                null
            },
        )
    }
}
