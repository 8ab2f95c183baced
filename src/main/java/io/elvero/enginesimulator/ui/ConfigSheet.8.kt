/*
 * Builds the sound options of a settings sheet with Jetpack Compose, followed by a fixed info
 * section. It reads the cockpit display state and the engine catalog from the shared model.
 * CockpitPresentation.soundSections decides which sound sections appear and in what order, and
 * each one is rendered in a `when`. Every toggle or option tap calls back into the model: switches
 * call sheetToggle before the matching change method, and cards wrap their change in model.tapped.
 * Two dialogs are shown from local saveable flags, and the privacy policy link is handed to the
 * system as a view intent.
 */
package io.elvero.enginesimulator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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

/**
 * Emits a flat run of rows, so the caller supplies the surrounding column. The sound switch is
 * always shown first, and the info rows are always shown last, whatever sections the loop
 * produces.
 */
@Composable
internal fun SoundOptions(model: AndroidAppModel) {
    // `c.engine` is an index into model.catalog.engines, and `c.exhaust`, `c.tune` and
    // `c.popSoundOn` drive which options are marked as selected.
    val c = model.cockpit.display
    // The whole row is the toggle target, with Role.Switch for accessibility. Its Switch has a
    // null onCheckedChange, so the Switch only shows the state and every tap goes through the
    // row's toggleable, which calls sheetToggle and then changeSoundEnabled.
    ListItem(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = model.soundEnabled,
                    role = Role.Switch,
                    onValueChange = { enabled ->
                        model.sheetToggle(enabled)
                        model.changeSoundEnabled(enabled)
                    },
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
    // getOrNull turns an out-of-range index into null instead of throwing. For example, with three
    // engines and `c.engine = 5` there is no engine, so the key and layout become empty strings
    // and no tuning rows are passed on.
    val engine = model.catalog.engines.getOrNull(c.engine)
    val key = engine?.key.orEmpty()
    // The tuning section is only read when an engine is selected.
    val tuningSection = if (engine == null) null else model.engineTuningSection
    // Sections are drawn in exactly the order soundSections returns them. The only inputs are the
    // engine key, its layout and the tuning rows, which are null when there is no engine or no
    // tuning section.
    for (section in CockpitPresentation.soundSections(
        engineKey = key,
        engineLayout = engine?.layout.orEmpty(),
        tuningRows = tuningSection?.rows,
    )) {
        when (section) {
            // Draws nothing here, because the sound switch is already drawn above the loop.
            CockpitPresentation.SoundSection.ENGINE_SOUND -> Unit
            // The three fixed-voice note cases show the same text from fixedVoiceNoteRes(key) and
            // differ only in their test tag.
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
            // Each exhaust choice is identified by its list position: 0 is stock, 1 is short and 2
            // is long. A card is selected when `c.exhaust` equals its index, so reordering this
            // list changes what a stored value means.
            CockpitPresentation.SoundSection.EXHAUST -> {
                Spacer(Modifier.height(8.dp))
                SectionHeading(stringResource(R.string.exhaust_section), null)
                OptionGroup {
                    listOf(
                        R.string.exhaust_stock to R.string.exhaust_stock_summary,
                        R.string.exhaust_short to R.string.exhaust_short_summary,
                        R.string.exhaust_long to R.string.exhaust_long_summary,
                    ).forEachIndexed { index, (title, summary) ->
                        OptionCard(
                            title = stringResource(title),
                            summary = stringResource(summary),
                            null,
                            null,
                            selected = c.exhaust == index,
                            action = model.tapped { model.changeExhaust(index) },
                        )
                    }
                }
            }
            // Tune choices also use their position as the value (0 stock, 1 street, 2 track). The
            // summary text for each one depends on both the index and the engine layout.
            CockpitPresentation.SoundSection.TUNE -> {
                Spacer(Modifier.height(8.dp))
                SectionHeading(stringResource(R.string.tune_section), null)
                OptionGroup {
                    val layout = engine?.layout ?: ""
                    listOf(
                        R.string.tune_stock,
                        R.string.tune_street,
                        R.string.tune_track,
                    ).forEachIndexed { index, title ->
                        OptionCard(
                            title = stringResource(title),
                            summary = stringResource(
                                CockpitPresentation.tuneSummaryRes(index, layout),
                            ),
                            null,
                            null,
                            selected = c.tune == index,
                            action = model.tapped { model.changeTune(index) },
                        )
                    }
                }
            }
            // checkNotNull throws IllegalStateException if this section is listed while
            // tuningSection is null. So soundSections must only emit ENGINE_TUNING when it was
            // given non-null tuning rows.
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
            // The pop toggle follows the same pattern as the sound row, with the state taken from
            // `c.popSoundOn`. The supporting text switches between the on and off strings.
            CockpitPresentation.SoundSection.POPS -> {
                Spacer(Modifier.height(8.dp))
                SectionHeading(
                    stringResource(R.string.pop_section),
                    note = stringResource(R.string.pop_section_note),
                )
                HelpText(stringResource(R.string.pop_help))
                ListItem(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .toggleable(
                                value = c.popSoundOn,
                                role = Role.Switch,
                                onValueChange = { enabled ->
                                    model.sheetToggle(enabled)
                                    model.changePopSound(enabled)
                                },
                            )
                            .testTag("popToggle"),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { Text(stringResource(R.string.pop_toggle)) },
                    supportingContent = {
                        Text(stringResource(if (c.popSoundOn) R.string.pop_on else R.string.pop_off))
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
    // The context and the URL are read during composition because LocalContext and stringResource
    // are composable and can't be called inside the click lambda. The lambda captures them
    // instead.
    val context = LocalContext.current
    val privacyPolicyUrl = stringResource(R.string.info_privacy_policy_url)
    // The positional null and false arguments are passed as they stand. This card differs from the
    // others by its trailing icon and by launching the browser.
    OptionCard(
        stringResource(R.string.info_privacy_policy_title),
        stringResource(R.string.info_privacy_policy_summary),
        null,
        null,
        false,
        false,
        trailingIcon = R.drawable.ic_ms_open_in_new,
        tag = "privacyPolicyRow",
        action = model.tapped { context.openBrowserUrl(privacyPolicyUrl) },
    )
    // The privacy options row appears only while the model reports that privacy options are
    // required. Its tap goes to model.showPrivacyOptions through model.tapped.
    if (model.privacyOptionsRequired) {
        OptionCard(
            stringResource(R.string.info_privacy_title),
            stringResource(R.string.info_privacy_summary),
            null,
            null,
            false,
            false,
            tag = "privacyOptionsRow",
            action = model.tapped(model::showPrivacyOptions),
        )
    }
    // rememberSaveable keeps an open licenses dialog open across configuration changes. Dismissing
    // the dialog is the only thing here that sets the flag back to false.
    var showLicenses by rememberSaveable { mutableStateOf(false) }
    OptionCard(
        stringResource(R.string.info_licenses_title),
        stringResource(R.string.info_licenses_summary),
        null,
        null,
        false,
        false,
        trailingIcon = R.drawable.ic_ms_chevron_right,
        tag = "licensesRow",
        action = model.tapped { showLicenses = true },
    )
    if (showLicenses) {
        LicensesDialog(onDismiss = { showLicenses = false })
    }
    // Uses the same saveable open/close pattern for the ad diagnostics dialog, which is
    // independent of the licenses flag.
    var showAdDiagnostics by rememberSaveable { mutableStateOf(false) }
    OptionCard(
        stringResource(R.string.ad_diagnostics_title),
        stringResource(R.string.ad_diagnostics_summary),
        null,
        null,
        false,
        false,
        tag = "adDiagnosticsRow",
        action = model.tapped { showAdDiagnostics = true },
    )
    if (showAdDiagnostics) {
        AdDiagnosticsDialog(onDismiss = { showAdDiagnostics = false })
    }
}

// Opens the page in the user's browser.
private fun Context.openBrowserUrl(url: String) {
    // Builds an ACTION_VIEW intent so the system chooses the app that handles the URI. If no
    // installed app can handle it, startActivity throws ActivityNotFoundException.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
