/*
 * Turns the app model's reward-ad state for a pending engine into a Material dialog, and adds help
 * and diagnostics dialogs on top of it. The pure function rewardDialogPresentation decides, for
 * each RewardDialogPhase, which icon, strings and buttons to show. PendingEngineDialog reads the
 * model, times slow loads, renders that result, and sends button taps back to the model. The model
 * owns all reward state; this composable only keeps whether the load is slow and whether the two
 * dialogs on top are open.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.RewardDialogPhase
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import kotlinx.coroutines.delay

/**
 * DONE and PENDING always allow confirm, while IDLE and CHECKING never do; PROMPT and EXPIRED
 * allow it only when an ad can be watched and none is pending, so PROMPT with canWatchAd=true and
 * adPending=true gives false.
 */
internal fun rewardDialogConfirmEnabled(
    phase: RewardDialogPhase,
    canWatchAd: Boolean,
    adPending: Boolean,
): Boolean = phase == RewardDialogPhase.DONE ||
    phase == RewardDialogPhase.PENDING ||
    ((phase == RewardDialogPhase.PROMPT || phase == RewardDialogPhase.EXPIRED) &&
        canWatchAd &&
        !adPending)

/**
 * Returns null only for IDLE, which tells the caller to draw nothing; the optional flags default
 * to the ordinary case of a non-direct grant with no preflight or consent failure and a provider
 * present.
 */
internal fun rewardDialogPresentation(
    phase: RewardDialogPhase,
    adOpening: Boolean,
    adPending: Boolean,
    adFailed: Boolean,
    canWatchAd: Boolean,
    slowLoad: Boolean,
    withoutAd: Boolean = false,
    failureBeforePresentation: Boolean = false,
    consentFailure: Boolean = false,
    adProviderAvailable: Boolean = true,
): RewardDialogPresentation? {
    val confirmEnabled = rewardDialogConfirmEnabled(phase, canWatchAd, adPending)
    return when (phase) {
        RewardDialogPhase.IDLE -> null
        RewardDialogPhase.PROMPT -> {
            // Loading means waiting for an ad that is not yet opening, e.g. adOpening=false,
            // adPending=false, adFailed=false, canWatchAd=false gives loading=true, a WAITING
            // icon, the preparing status and no confirm button; PendingEngineDialog repeats this
            // test to start its timer, so the two must stay the same.
            val loading = !adOpening && (adPending || (!adFailed && !canWatchAd))
            val slow = loading && slowLoad
            // A failure before the ad was shown counts only once loading has ended; it turns on
            // the help buttons and picks the consent or load-failure title.
            val preflightFailure = !adOpening && !loading && adFailed && failureBeforePresentation
            // A slow load or a preflight failure relabels the dismiss button as keep-engine, which
            // PendingEngineDialog also treats as a request to select the default engine.
            val unavailable = slow || preflightFailure
            RewardDialogPresentation(
                icon = if (adOpening || loading) RewardDialogIcon.WAITING
                else if (adFailed) RewardDialogIcon.FAILED else RewardDialogIcon.WATCH,
                title = if (slow) R.string.ad_slow_load_title
                else if (preflightFailure && consentFailure) R.string.ad_consent_failed_title
                else if (preflightFailure) R.string.ad_load_failed_title else R.string.ad_title,
                body = if (adOpening) R.string.ad_opening_body
                else if (slow) R.string.ad_slow_load_body
                else if (adFailed && failureBeforePresentation) R.string.ad_load_failed_body
                else if (adFailed) R.string.ad_failed else R.string.ad_body,
                status = if (adOpening) R.string.ad_status_opening
                else if (loading) R.string.ad_preparing else null,
                confirm = if (adOpening || loading) null else if (adFailed && !adProviderAvailable) null else if (adFailed) R.string.ad_retry else R.string.ad_watch,
                confirmEnabled = !adOpening && !loading && confirmEnabled,
                dismissible = true, showsEngine = true,
                dismiss = if (unavailable) R.string.ad_keep_engine else R.string.ad_close,
                showsHelp = preflightFailure,
            )
        }
        RewardDialogPhase.CHECKING -> RewardDialogPresentation(
            RewardDialogIcon.WAITING, R.string.ad_checking_title, R.string.ad_checking_body,
            R.string.ad_checking_button, null, false, true, true,
        )
        RewardDialogPhase.PENDING -> RewardDialogPresentation(
            RewardDialogIcon.PENDING, R.string.ad_pending_title, R.string.ad_unconfirmed_body,
            null, R.string.ad_unconfirmed_close, true, true, true, true,
        )
        RewardDialogPhase.EXPIRED -> RewardDialogPresentation(
            RewardDialogIcon.FAILED,
            R.string.ad_expired_title, R.string.ad_expired_body, null,
            R.string.ad_pending_retry_watch, confirmEnabled, true, true,
        )
        // withoutAd picks the body for an engine granted without an ad; the title string is later
        // formatted with the engine name.
        RewardDialogPhase.DONE -> {
            val direct = withoutAd
            RewardDialogPresentation(
            RewardDialogIcon.DONE, R.string.ad_done_title,
            if (direct) R.string.ad_unavailable_body else R.string.ad_done_body, null,
            R.string.ad_done_confirm, true, false, false,
            )
        }
    }
}

@Composable
internal fun PendingEngineDialog(app: AndroidAppModel) {
    // Draws nothing unless the model holds a pending engine index.
    val selectedIndex = app.pendingEngine ?: return
    val phase = app.rewardDialogPhase
    val loading = phase == RewardDialogPhase.PROMPT && !app.adOpening &&
        (app.adPending || (!app.adFailed && !app.canWatchAd))
    var slowLoad by remember { mutableStateOf(false) }
    var helpVisible by remember { mutableStateOf(false) }
    var diagnosticsVisible by remember { mutableStateOf(false) }
    // Marks the load as slow once it has been waiting for ten seconds.
    LaunchedEffect(selectedIndex, loading, app.adPending) {
        slowLoad = false
        if (loading) { delay(10_000L); slowLoad = true }
    }
    val presentation = rewardDialogPresentation(
        phase, app.adOpening, app.adPending, app.adFailed, app.canWatchAd, slowLoad,
        app.grantedWithoutAd, app.failureBeforePresentation, app.adConsentFailed,
        app.adProviderAvailable,
    ) ?: return
    // An out-of-range index yields no engine, so the name is empty and the engine row is skipped
    // rather than failing.
    val engine = app.catalog.engines.getOrNull(selectedIndex)
    val engineName = engine?.let { stringResource(CockpitPresentation.engineNameRes(it.key)) }.orEmpty()
    val title = if (phase == RewardDialogPhase.DONE) stringResource(presentation.title, engineName)
    else stringResource(presentation.title)
    // Failure icons take the error color and DONE takes primary; every other icon keeps the
    // default dialog icon color.
    val iconTint = when (presentation.icon) {
        RewardDialogIcon.FAILED -> MaterialTheme.colorScheme.error
        RewardDialogIcon.DONE -> MaterialTheme.colorScheme.primary
        else -> AlertDialogDefaults.iconContentColor
    }
    // Outside taps are turned off in the dialog properties, so a back press is what reaches
    // onDismissRequest and cancels the pending engine.
    AlertDialog(
        onDismissRequest = app::cancelPendingEngine,
        icon = { Icon(painterResource(presentation.icon.drawable), contentDescription = null) },
        title = { Text(title, textAlign = TextAlign.Center) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                if (presentation.showsEngine && engine != null) EngineRow(
                    engine.layout, engineName, stringResource(CockpitPresentation.engineSummaryRes(engine.key)),
                )
                // The polite live region makes screen readers announce body changes, such as a
                // switch from the normal body to a failure text, without moving focus.
                Text(
                    stringResource(presentation.body),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }.testTag("adBody"),
                )
                presentation.status?.let { StatusLine(stringResource(it)) }
                // Help and diagnostics are offered only after a preflight failure, and each opens
                // its own dialog through local state.
                if (presentation.showsHelp) {
                    TextButton(
                        onClick = { helpVisible = true }, modifier = Modifier.testTag("adHelp"),
                    ) { Text(stringResource(R.string.ad_help_action)) }
                    TextButton(
                        onClick = { diagnosticsVisible = true },
                        modifier = Modifier.testTag("adDiagnosticsFailure"),
                    ) { Text(stringResource(R.string.ad_diagnostics_title)) }
                }
            }
        },
        confirmButton = {
            val confirmRes = presentation.confirm
            if (confirmRes != null) TextButton(
                onClick = if (presentation.closesNotice) app::cancelPendingEngine
                else if (phase == RewardDialogPhase.DONE) app::confirmRewardNotice
                else app::watchPendingEngine,
                enabled = presentation.confirmEnabled, modifier = Modifier.testTag("adConfirm"),
            ) { Text(stringResource(confirmRes)) }
        },
        dismissButton = if (!presentation.dismissible || presentation.closesNotice) null else { {
            // The keep-engine branch depends on the resource id of the dismiss label, so giving
            // that string to another case also changes what the button does.
            TextButton(
                onClick = {
                    app.cancelPendingEngine()
                    if (presentation.dismiss == R.string.ad_keep_engine) {
                        // Runs after the cancel, so the default engine's selection is the last
                        // change made to the model.
                        app.selectEngine(app.catalog.defaultEngine.id)
                    }
                },
                modifier = Modifier.testTag("adCancel"),
            ) { Text(stringResource(presentation.dismiss)) }
        } },
        modifier = Modifier.semantics { paneTitle = title }.testTag("adDialog"),
        iconContentColor = iconTint,
        properties = DialogProperties(dismissOnClickOutside = false),
    )
    // Both dialogs are composed after the main dialog, so they appear over it; their flags live in
    // remember and reset once the pending dialog leaves composition.
    if (helpVisible) AdConnectionHelpDialog(onBack = { helpVisible = false })
    if (diagnosticsVisible) AdDiagnosticsDialog { diagnosticsVisible = false }
}

/**
 * The back button and outside dismissal both call onBack, which closes only this dialog and leaves
 * the reward dialog open.
 */
@Composable
private fun AdConnectionHelpDialog(onBack: () -> Unit) {
    val title = stringResource(R.string.ad_help_title)
    AlertDialog(
        onDismissRequest = onBack,
        title = { Text(title, textAlign = TextAlign.Center) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                HelpItem(R.string.ad_help_routine_title, R.string.ad_help_body)
                HelpItem(R.string.ad_help_no_change_title, R.string.ad_help_no_change_body)
                HelpItem(R.string.ad_help_network_title, R.string.ad_help_network_body)
                HelpItem(R.string.ad_help_settings_title, R.string.ad_help_settings_body)
            }
        },
        confirmButton = {
            TextButton(onClick = onBack, modifier = Modifier.testTag("adHelpBack")) {
                Text(stringResource(R.string.ad_help_back))
            }
        },
        modifier = Modifier.semantics { paneTitle = title }.testTag("adHelpDialog"),
    )
}

/**
 * Merging descendants makes a screen reader read the title and body as one item.
 */
@Composable private fun HelpItem(title: Int, body: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.semantics(mergeDescendants = true) {}) {
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows engine.layout as the code on a single line beside the localized name and summary, merged
 * into one accessibility node.
 */
@Composable
private fun EngineRow(code: String, name: String, detail: String) {
    Surface(Modifier.fillMaxWidth().testTag("adEngine"), MaterialTheme.shapes.medium,
        MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(code, style = MaterialTheme.typography.labelLarge,
                maxLines = 1)
            Column {
                Text(name, style = MaterialTheme.typography.titleSmall)
                Text(detail, color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A small spinner with the status text; the merged polite live region announces each status change
 * once.
 */
@Composable private fun StatusLine(status: String) = Row(
    Modifier.fillMaxWidth()
        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
        .testTag("adStatus"),
    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
