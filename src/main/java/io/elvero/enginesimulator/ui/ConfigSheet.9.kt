package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.core.EngineDescriptor

/**
 * Exhaust, tune and pop settings are read from snapshot, while the sound on/off switch reads
 * model.soundEnabled.
 */
@Composable
private fun SoundOptions(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
) {
    // Captured during composition because the click and link lambdas cannot read LocalContext
    // themselves.
    val context = LocalContext.current
    val descriptor: EngineDescriptor? = model.descriptor
    SettingsCard {
        ConfigSectionTitle(R.string.sound_category)
        // The whole row is toggleable and the Switch has a null onCheckedChange, so a tap anywhere
        // on the row, including on the switch, is handled once here. sheetToggle runs before the
        // setting changes.
        ListItem(
            headlineContent = { Text(stringResource(R.string.sound_enabled)) },
            supportingContent = { Text(stringResource(R.string.sound_help)) },
            modifier = Modifier.toggleable(
                value = model.soundEnabled,
                onValueChange = { enabled ->
                    model.sheetToggle(enabled)
                    model.changeSoundEnabled(enabled)
                },
            ),
            trailingContent = {
                Switch(
                    checked = model.soundEnabled,
                    onCheckedChange = null,
                    modifier = Modifier.testTag("soundSwitch"),
                )
            },
        )
        ConfigLabel(R.string.sound_exhaust_title)
        OptionGroup {
        }

        ConfigHorizontalDivider()
        ConfigLabel(R.string.sound_tune_title)
        OptionGroup {
        }

        ConfigHorizontalDivider()
        ConfigLabel(R.string.sound_pop_title)
        // This row toggles the same way as the sound row. The headline text follows popSoundOn.
        ListItem(
            modifier = Modifier.toggleable(
                value = snapshot.popSoundOn,
                onValueChange = { enabled ->
                    model.sheetToggle(enabled)
                    model.changePopSound(enabled)
                },
            ),
            headlineContent = {
            },
            trailingContent = {
                Switch(checked = snapshot.popSoundOn, onCheckedChange = null)
            },
        )
        HelpText(stringResource(R.string.sound_pop_help))

        ConfigHorizontalDivider()
        // Both sound dialogs open links in the in-app browser. The About section uses openLink
        // instead.
        val openUrl: (String) -> Unit = { url -> openInAppBrowser(context, url) }

        // The dialog is called on every pass. This remembered flag decides whether it shows, and
        // onDismiss clears it.
        var showSoundCredits by remember { mutableStateOf(false) }
        HelpText(
            stringResource(R.string.sound_credits_link),
            Modifier.clickable { showSoundCredits = true },
        )
        SoundCreditsDialog(
            visible = showSoundCredits,
            onOpenLink = openUrl,
            onDismiss = { showSoundCredits = false },
        )

        var showSoundLicences by remember { mutableStateOf(false) }
        HelpText(
            stringResource(R.string.sound_licences_link),
            Modifier.clickable { showSoundLicences = true },
        )
        SoundLicencesDialog(
            visible = showSoundLicences,
            onOpenLink = openUrl,
            onDismiss = { showSoundLicences = false },
        )
    }
}

@Composable
private fun AboutSection(model: AndroidAppModel) {
    val context = LocalContext.current
    // stringResource can only be called during composition, so the URLs are resolved here for use
    // inside the click lambdas below.
    val sourceUrl = stringResource(R.string.sourceforge_url)
    val website = stringResource(R.string.elvero_website)
    val pledgeUrl = stringResource(R.string.sourceforge_pledge_url)
    SettingsCard {
        ConfigSectionTitle(R.string.about_category)
        Text(stringResource(R.string.licence_credit))
        Text(stringResource(R.string.licence_notice_text), style = MaterialTheme.typography.bodySmall)
        // Equal weights give the two licence buttons the same width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { openLink(context, "https://www.gnu.org/licenses/gpl-3.0.html") },
                modifier = Modifier.weight(1f),
            ) {
                Text(stringResource(R.string.licence_links_gplv3))
            }
            Button(
                onClick = { openLink(context, "https://www.gnu.org/licenses/gpl-2.0.html") },
                modifier = Modifier.weight(1f),
            ) {
                Text(stringResource(R.string.licence_links_gplv2))
            }
        }

        ConfigHorizontalDivider()
        Text(stringResource(R.string.source_credit))
        Button(
            onClick = { openLink(context, sourceUrl) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.source_link))
        }

        ConfigHorizontalDivider()
        Text(stringResource(R.string.sourceforge_credit))
        Text(stringResource(R.string.sourceforge_notice_text), style = MaterialTheme.typography.bodySmall)
        Text("SourceForge", style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.sourceforge_section_help), style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = { openLink(context, pledgeUrl) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.sourceforge_donate_link))
        }
        // The pledge page is not opened directly here. It opens through the callback handed to
        // prepareDonationNotification.
        Button(
            onClick = { model.prepareDonationNotification { openLink(context, pledgeUrl) } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.sourceforge_donation_reminder))
        }
        HelpText(stringResource(R.string.sourceforge_donation_privacy))

        ConfigHorizontalDivider()
        Text(stringResource(R.string.elvero_credit))
        Button(
            onClick = { openLink(context, website) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.elvero_website_link))
        }
    }
}

/**
 * This is file-level state shared by every caller, and writes recompose any composable that reads
 * it. panelAnimation stays null until assigned.
 */
private var panelAnimation: Animatable<Float, AnimationVector1D>? by mutableStateOf(null)
private var panelPhase: SheetPhase by mutableStateOf(SheetPhase.Closed)

// The first-written branches of ConfigSheet.5's transmission group and ConfigSheet.8's exhaust, tune and pop
// rows, moved here out of the build: they use names that exist nowhere (incline, offerInclineOff, allExhaust,
// exhaustKind, rpmParked, allTune, tuneKind, popRate, handPlayback).
        // Switching to another kind while the incline is on asks to turn it off first.
        TransmissionOptionGroup(display) { kind ->
            if (display.incline != 0 && kind != display.transmissionKind) {
                // The change is handed to offerInclineOff as a callback rather than applied here.
                model.offerInclineOff { model.changeTransmission(kind) }
            } else {
                model.changeTransmission(kind)
            }
        }
                Spacer(Modifier.height(8.dp))
                SectionHeading(stringResource(R.string.exhaust_section), null)
                OptionGroup {
                    // The selected exhaust comes from exhaustKind, which takes the effective voice
                    // key and catalog voices as well as c.exhaust. The checked row can therefore
                    // differ from the raw stored index. All rows are disabled while rpmParked is
                    // set.
                    CockpitPresentation.allExhaust.forEach { kind ->
                        OptionRow(
                            title = stringResource(kind.titleRes),
                            subtitle = stringResource(CockpitPresentation.exhaustSubtitle(kind)),
                            selected = CockpitPresentation.exhaustKind(
                                effectiveVoiceKey = c.effectiveVoiceKey,
                                exhaustIndex = c.exhaust,
                                catalogVoiceKeys = model.catalog.voices.map { it.key },
                            ) == kind,
                            enabled = !c.rpmParked,
                            onClick = { model.setExhaust(kind.nativeIndex) },
                            modifier = Modifier.testTag("exhaust:${kind.name.lowercase()}"),
                        )
                    }
                }
            }
            CockpitPresentation.SoundSection.TUNE -> {
                Spacer(Modifier.height(8.dp))
                SectionHeading(stringResource(R.string.tune_section), null)
                OptionGroup {
                    // With no engine selected, hasSupporting is treated as false when deciding
                    // which tune row is checked. Rows are disabled while rpmParked is set.
                    CockpitPresentation.allTune.forEach { kind ->
                        OptionRow(
                            title = stringResource(kind.titleRes),
                            subtitle = stringResource(CockpitPresentation.tuneSubtitle(kind)),
                            selected = CockpitPresentation.tuneKind(
                                hasSupporting = engine?.hasSupporting ?: false,
                                tuneIndex = c.tune,
                            ) == kind,
                            enabled = !c.rpmParked,
                            onClick = { model.setTune(kind.nativeIndex) },
                            modifier = Modifier.testTag("tune:${kind.name.lowercase()}"),
                        )
                    }
                }
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { Text(stringResource(R.string.pop_toggle)) },
                    supportingContent = {
                        Text(
                            stringResource(CockpitPresentation.popRate(c.handPlayback)),
                        )
                    },
