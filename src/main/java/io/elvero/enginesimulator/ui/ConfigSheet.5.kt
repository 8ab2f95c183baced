/*
 * Compose content for two settings-sheet sections, one for choosing an engine and one for clutch
 * and transmission options. EngineOptions walks the catalog's engines in presentation order and
 * builds a card for each one from the cockpit display, the engine-pass state and the chip model. A
 * clock rounded to the minute feeds the pass countdowns, and it is re-sampled while the banner is
 * in the foreground. TransmissionOptions shows clutch controls only for transmission kind 0, then
 * the transmission list and the custom drive block, and reports that block's position to the
 * caller's anchor. Every card action is wrapped by model.tapped.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.persistence.ClutchModeStore

import kotlinx.coroutines.delay
import kotlin.math.floor

@Composable
internal fun EngineOptions(
    model: AndroidAppModel,
    onEngine: (Int) -> Unit,
) {
    // Engine-pass countdowns are refreshed every 15 s while the banner is in the foreground.
    var now by rememberSaveable { mutableStateOf(model.displayTime()) }
    // The effect restarts each time bannerForeground changes. It samples the clock at once, then
    // re-checks the flag before each 15 s wait, so when the banner leaves the foreground the clock
    // stops ticking.
    LaunchedEffect(model.bannerForeground) {
        now = model.displayTime()
        while (model.bannerForeground) {
            delay(15_000)
            now = model.displayTime()
        }
    }
    HelpText(
        text = stringResource(R.string.engine_help),
        modifier = Modifier.padding(bottom = 6.dp),
    )
    val locales = LocalConfiguration.current.locales
    // The language is recomputed only when the locale list changes, and the LocaleList is copied
    // by index into a plain List.
    val language = remember(locales) {
        CockpitPresentation.appLanguage(List(locales.size()) { locales[it] })
    }
    OptionGroup {
        for (descriptor in CockpitPresentation.sheetEngineOrder(model.catalog.engines)) {
            val selected = model.cockpit.display.engine == descriptor.id
            val name = stringResource(CockpitPresentation.engineNameRes(descriptor.key))
            // The minute-rounded clock is passed in, so the countdown text can change at most once
            // per minute.
            val pass = model.enginePasses.remaining(descriptor.key, now)
            // The branches are checked in order. The default engine gets no status, a running pass
            // wins over active use, and any other engine falls back to the after-ad label.
            val status = when {
                // The default engine shows no status.
                descriptor.id == model.catalog.defaultEngine.id -> null
                // A running engine pass shows its remaining time on its card.
                pass != null -> stringResourceLatinDigits(
                    if (pass.hours) R.string.engine_pass_hours else R.string.engine_pass_minutes,
                    arrayOf(pass.amount),
                )
                model.activeUseEngine == descriptor.id -> stringResource(R.string.engine_active_use)
                descriptor.id != model.catalog.defaultEngine.id -> stringResource(R.string.engine_after_ad)
                else -> null
            }
            // The chip values depend on the resolved app language as well as on the engine
            // descriptor.
            val chips = EngineChipsModel.of(descriptor, language)
            val aspiration = stringResource(chips.aspirationRes)
            // One accessibility label that names the chips.
            val chipsDescription = stringResource(
                R.string.engine_chips_a11y,
                aspiration,
                chips.redline,
            )
            EngineOptionCard(
                descriptor.key,
                name,
                EngineChipTexts(
                    aspiration = aspiration,
                    redline = chips.redline,
                    turbo = chips.turbo,
                    accessibility = chipsDescription,
                ),
                descriptor.layout,
                status,
                selected,
                model.tapped { onEngine(descriptor.id) },
            )
        }
    }
}

/**
 * The wall clock is floored to a whole minute. For example, 125,000 ms gives floor(2.083) = 2,
 * which becomes 120,000. Repeated samples within one minute are therefore equal, and writing an
 * equal value to the state does not trigger a recomposition.
 */
private fun AndroidAppModel.displayTime(): Double {
    val ms = wallNowMs()
    return floor(ms.toDouble() / 60_000.0) * 60_000.0 // minute granularity
}

@Composable
internal fun TransmissionOptions(
    model: AndroidAppModel,
    anchor: SheetSectionAnchor,
) {
    val display = model.cockpit.display
    // The clutch section is shown only for transmission kind 0.
    if (display.transmissionKind == 0) {
        SectionHeading(
            title = stringResource(R.string.clutch_section),
            note = stringResource(R.string.clutch_section_note),
        )
        OptionGroup {
            // Each card is marked selected by comparing display.clutchMode with its
            // ClutchModeStore constant, so at most one of the two cards shows as selected.
            OptionCard(
                stringResource(R.string.clutch_auto),
                stringResource(R.string.clutch_auto_summary),
                null,
                null,
                display.clutchMode == ClutchModeStore.AUTO,
                action = model.tapped { model.changeClutchMode(ClutchModeStore.AUTO) },
            )
            OptionCard(
                stringResource(R.string.clutch_direct),
                stringResource(R.string.clutch_direct_summary),
                null,
                null,
                display.clutchMode == ClutchModeStore.DIRECT,
                action = model.tapped(clutchModeChanged(model)),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        LeverSizeRow(model)
        Spacer(modifier = Modifier.height(8.dp))
    }
    SectionHeading(
        title = stringResource(R.string.transmission_section),
        note = null,
    )
    HelpText(text = stringResource(R.string.transmission_help))
    // The transmission list is always shown, whatever the transmission kind.
    OptionGroup {
        transmissionOptionsContent(model, display)
    }
    Spacer(modifier = Modifier.height(8.dp))
    // The anchor tracks where the custom drive section sits in the sheet.
    CustomDriveOptions(model, Modifier.onGloballyPositioned(transmissionSectionPositioned(anchor)))
}
