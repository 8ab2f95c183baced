/*
 * Builds parts of a settings sheet: a card per catalog transmission, a switch row for lever size,
 * and the custom drive-mode axis pickers, plus small factories that return callbacks. Each
 * composable reads current values from AndroidAppModel or a CockpitSnapshot, keeps no state of its
 * own, and sends every change back through a model method.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.persistence.ClutchModeStore

/**
 * The returned callback takes no argument and always asks for ClutchModeStore.DIRECT, whatever the
 * current mode is.
 */
internal fun clutchModeChanged(model: AndroidAppModel): () -> Unit = {
    model.changeClutchMode(ClutchModeStore.DIRECT)
}

@Composable
internal fun transmissionOptionsContent(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
) {
    // Emits one OptionCard per catalog entry, in the order the catalog lists them.
    for (descriptor in model.catalog.transmissions) {
        // Selection is matched on descriptor.id, while the strings below are looked up by
        // descriptor.key.
        val selected = snapshot.transmission == descriptor.id
        // Only four keys have summary strings, and any other key throws IllegalStateException
        // during composition. A new catalog transmission therefore needs its own branch here. For
        // example, key "mt6" gives the code "MT6" and transmission_mt6_summary.
        val summaryRes = when (descriptor.key) {
            "at8" -> R.string.transmission_at8_summary
            "mt5" -> R.string.transmission_mt5_summary
            "mt6" -> R.string.transmission_mt6_summary
            "dct7" -> R.string.transmission_dct7_summary
            else -> error("Unknown transmission key: ${descriptor.key}")
        }
        OptionCard(
            title = stringResource(CockpitPresentation.transmissionNameRes(descriptor.key)),
            summary = stringResource(summaryRes),
            code = descriptor.key.uppercase(),
            badge = null,
            selected = selected,
            action = model.tapped {
                model.changeTransmission(descriptor.id)
            },
        )
    }
}

/**
 * Each layout pass calls this callback, which overwrites the anchor's section with the latest
 * coordinates, so the anchor always holds the most recent layout.
 */
internal fun transmissionSectionPositioned(anchor: SheetSectionAnchor): (LayoutCoordinates) -> Unit = { coordinates ->
    anchor.section = coordinates
}

@Composable
internal fun LeverSizeRow(model: AndroidAppModel) {
    // Any size other than LARGE shows the switch as off.
    val large = model.leverSize == LeverSize.LARGE
    // The whole row is toggleable, and the Switch has a null onCheckedChange, so a tap anywhere
    // toggles the value once through the row. The Switch only mirrors the state. The row calls
    // model.sheetToggle, then maps true to LARGE and false to STANDARD.
    ListItem(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = large,
                role = Role.Switch,
                onValueChange = { value ->
                    model.sheetToggle(value)
                    model.changeLeverSize(if (value) LeverSize.LARGE else LeverSize.STANDARD)
                },
            )
            .testTag("leverSizeRow"),
        headlineContent = { Text(stringResource(R.string.lever_large)) },
        supportingContent = { Text(stringResource(R.string.lever_large_summary)) },
        trailingContent = { Switch(checked = large, onCheckedChange = null, modifier = Modifier.testTag("leverSizeSwitch")) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
internal fun CustomDriveOptions(model: AndroidAppModel, modifier: Modifier) {
    val custom = model.customDrive
    val mode = model.driveMode
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("customDriveOptions"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionHeading(
            title = stringResource(R.string.drive_custom_section),
            note = stringResource(R.string.common_free_change),
        )
        HelpText(stringResource(R.string.drive_custom_help))
        // When CUSTOM is the active mode the status says so. Otherwise the label of the current
        // mode is passed as a format argument to the "saved" string.
        val selectionText = if (mode == DriveModeId.CUSTOM) {
            stringResource(R.string.drive_custom_status_active)
        } else {
            stringResource(R.string.drive_custom_status_saved, stringResource(mode.labelRes))
        }
        HelpText(text = selectionText, modifier = Modifier.testTag("customDriveStatus"))
        // Each axis gets triples of storageId, label resource and whether the entry equals the
        // stored custom value. A tap passes the chosen storageId to the matching model setter.
        DriveAxisGroup(
            model = model,
            title = stringResource(R.string.drive_axis_throttle),
            tag = "Throttle",
            options = DriveLevel.entries.map { value -> Triple(value.storageId, value.labelRes, value == custom.throttle) },
            onSelect = { id -> model.customDriveThrottle(id) },
        )
        DriveAxisGroup(
            model = model,
            title = stringResource(R.string.drive_axis_shift),
            tag = "Shift",
            options = DriveLevel.entries.map { value -> Triple(value.storageId, value.labelRes, value == custom.shift) },
            onSelect = { id -> model.customDriveShift(id) },
        )
        // Only the valve axis lists ValveLevel entries; throttle, shift and brake all use
        // DriveLevel.
        DriveAxisGroup(
            model = model,
            title = stringResource(R.string.drive_axis_valve),
            tag = "Valve",
            options = ValveLevel.entries.map { value -> Triple(value.storageId, value.labelRes, value == custom.valve) },
            onSelect = { id -> model.customDriveValve(id) },
        )
        DriveAxisGroup(
            model = model,
            title = stringResource(R.string.drive_axis_brake),
            tag = "Brake",
            options = DriveLevel.entries.map { value -> Triple(value.storageId, value.labelRes, value == custom.brake) },
            onSelect = { id -> model.customDriveBrake(id) },
        )
    }
}
