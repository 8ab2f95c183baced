package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation

@Composable
private fun SoundOptions(model: AndroidAppModel) {
    val c = model.cockpit.display
    // The whole row is toggleable and the Switch has no onCheckedChange. A tap anywhere flips the
    // setting exactly once, and only one toggle node is exposed to accessibility.
    ListItem(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = model.soundEnabled,
                    role = Role.Switch,
                    onValueChange = { model.setSoundEnabled(it) },
                )
                .testTag("soundRow"),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        headlineContent = { Text(stringResource(R.string.sound_engine)) },
        supportingContent = { Text(stringResource(R.string.sound_engine_summary)) },
        trailingContent = {
            Switch(
                checked = model.soundEnabled,
                onCheckedChange = null,
            )
        },
    )
    // getOrNull turns an out-of-range engine index into a null engine instead of throwing. Every
    // use below then falls back through orEmpty or the elvis default.
    val engine = model.catalog.engines.getOrNull(c.engine)
    val key = engine?.key.orEmpty()
    // The tuning section is only read when an engine is selected.
    val tuningSection = if (engine == null) null else model.engineTuningSection
    for (section in CockpitPresentation.soundSections(
        engineKey = key,
        ambience = engine?.layout.orEmpty(),
        rows = tuningSection?.rows,
    )) {
        when (section) {
            // This loop draws nothing for the engine sound section.
            CockpitPresentation.SoundSection.ENGINE_SOUND -> Unit
            // The three note sections show the same text from fixedVoiceNoteRes(key). Only their
            // test tags differ.
            CockpitPresentation.SoundSection.FIXED_VOICE_NOTE -> {
                Spacer(Modifier.height(8.dp))
                HelpText(
                    stringResource(CockpitPresentation.fixedVoiceNoteRes(key)),
                    Modifier.testTag("fixedVoiceNote"),
                )
            }
            CockpitPresentation.SoundSection.FIXED_VOICE_WITH_POPS_NOTE -> {
                Spacer(Modifier.height(8.dp))
                HelpText(
                    stringResource(CockpitPresentation.fixedVoiceNoteRes(key)),
                    Modifier.testTag("fixedVoiceWithPopsNote"),
                )
            }
            CockpitPresentation.SoundSection.FIXED_VOICE_INDUCTION_NOTE -> {
                Spacer(Modifier.height(8.dp))
                HelpText(
                    stringResource(CockpitPresentation.fixedVoiceNoteRes(key)),
                    Modifier.testTag("fixedVoiceInductionNote"),
                )
            }
            CockpitPresentation.SoundSection.EXHAUST -> {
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
            }
            // checkNotNull throws IllegalStateException when tuningSection is null, which happens
            // whenever no engine is selected. soundSections must therefore only yield this section
            // when it was given non-null rows.
            CockpitPresentation.SoundSection.ENGINE_TUNING -> {
                Spacer(Modifier.height(8.dp))
                EngineTuningSection(
                    model,
                    EngineTuningSectionModel.of(
                        checkNotNull(tuningSection),
                        key,
                        popSoundOn = c.popSoundOn,
                    ),
                )
            }
            CockpitPresentation.SoundSection.POPS -> {
                Spacer(Modifier.height(8.dp))
                SectionHeading(
                    stringResource(R.string.pop_section),
                    note = stringResource(R.string.pop_section_note),
                )
                HelpText(stringResource(R.string.pop_help))
                // Same pattern as the sound row: the row owns the toggle and the Switch only
                // mirrors popSoundOn.
                ListItem(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .toggleable(
                                value = c.popSoundOn,
                                role = Role.Switch,
                                onValueChange = { model.setPopSoundOn(it) },
                            )
                            .testTag("popToggle"),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { Text(stringResource(R.string.pop_toggle)) },
                    supportingContent = {
                        Text(
                            stringResource(CockpitPresentation.popRate(c.handPlayback)),
                        )
                    },
                    trailingContent = {
                        Switch(
                            checked = c.popSoundOn,
                            onCheckedChange = null,
                        )
                    },
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    SectionHeading(stringResource(R.string.info_section), null)
    val context = LocalContext.current
    // stringResource can only be called during composition, so the URL and the context are read
    // here rather than inside the click lambda.
    val privacyPolicyUrl = stringResource(R.string.info_privacy_policy_url)
    OptionCard(
        stringResource(R.string.info_privacy_policy_title),
        stringResource(R.string.info_privacy_policy_summary),
        null,
        null,
        false,
        false,
        icon = R.drawable.ic_ms_open_in_new,
        testTag = "privacyPolicyRow",
        onClick = tapped(model) { context.openBrowserUrl(privacyPolicyUrl) },
    )
    // This row is only shown when the model reports that privacy options are required.
    if (model.privacyOptionsRequired) {
        OptionCard(
            stringResource(R.string.info_privacy_title),
            stringResource(R.string.info_privacy_summary),
            null,
            null,
            false,
            false,
            testTag = "privacyOptionsRow",
            onClick = tapped(model, model::showPrivacyOptions),
        )
    }
    // rememberSaveable keeps the dialog open across configuration changes and saved-state
    // restores. Dismissing it resets the flag.
    var showLicenses by rememberSaveable { mutableStateOf(false) }
    OptionCard(
        stringResource(R.string.info_licenses_title),
        stringResource(R.string.info_licenses_summary),
        null,
        null,
        false,
        false,
        icon = R.drawable.ic_ms_chevron_right,
        testTag = "licensesRow",
        onClick = tapped(model) { showLicenses = true },
    )
    if (showLicenses) {
        LicensesDialog(onDismiss = { showLicenses = false })
    }
    // Same saveable flag pattern as the licenses dialog.
    var showAdDiagnostics by rememberSaveable { mutableStateOf(false) }
    OptionCard(
        stringResource(R.string.ad_diagnostics_title),
        stringResource(R.string.ad_diagnostics_summary),
        null,
        null,
        false,
        false,
        testTag = "adDiagnosticsRow",
        onClick = tapped(model) { showAdDiagnostics = true },
    )
    if (showAdDiagnostics) {
        AdDiagnosticsDialog(onDismiss = { showAdDiagnostics = false })
    }
}
