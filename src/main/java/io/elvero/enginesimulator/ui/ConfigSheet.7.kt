/*
 * Lets the user choose a level on each axis of a custom drive setting. Four extension functions
 * turn a stored id into a level and pass it to changeCustomDrive, while DriveAxisGroup draws one
 * titled group of radio-style rows from (tag, string resource, selected) triples. Tapping a row
 * hands its tag, through model.tapped, to the caller's onSelect.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.DriveAxisChange
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.ValveLevel

/**
 * requireNotNull throws IllegalArgumentException when fromStorage returns null, so an id that is
 * not a known stored level fails here instead of applying a change.
 */
internal fun AndroidAppModel.customDriveThrottle(id: String) =
    changeCustomDrive(DriveAxisChange.Throttle(requireNotNull(DriveLevel.fromStorage(id))))

internal fun AndroidAppModel.customDriveShift(id: String) =
    changeCustomDrive(DriveAxisChange.Shift(requireNotNull(DriveLevel.fromStorage(id))))

/**
 * The valve axis parses with ValveLevel, not DriveLevel, so its ids come from a separate level
 * set.
 */
internal fun AndroidAppModel.customDriveValve(id: String) =
    changeCustomDrive(DriveAxisChange.Valve(requireNotNull(ValveLevel.fromStorage(id))))

internal fun AndroidAppModel.customDriveBrake(id: String) =
    changeCustomDrive(DriveAxisChange.Brake(requireNotNull(DriveLevel.fromStorage(id))))

@Composable
internal fun DriveAxisGroup(
    model: AndroidAppModel,
    title: String,
    tag: String,
    options: List<Triple<String, Int, Boolean>>,
    onSelect: (String) -> Unit,
) {
    // The heading semantics let screen readers treat the title as a section heading above its
    // options.
    Text(
        title,
        modifier = Modifier.padding(top = 4.dp).semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OptionGroup {
        for ((optionTag, labelRes, selected) in options) {
            ListItem(
                headlineContent = { Text(stringResource(labelRes)) },
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = selected,
                        onClick = model.tapped { onSelect(optionTag) },
                        role = Role.RadioButton,
                    )
                    .testTag("customDrive$tag-$optionTag"),
                trailingContent = { RadioButton(selected = selected, onClick = null) },
                colors = if (selected) {
                    // Selected rows get the secondary container colours, while the others stay
                    // transparent.
                    ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        headlineColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                } else {
                    ListItemDefaults.colors(containerColor = Color.Transparent)
                },
            )
        }
    }
}
