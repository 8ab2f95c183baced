/*
 * Shows reward and save notices in a snackbar host and picks which window hosts them.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Also used by showSaveNotice, so save notices last as long as reward notices.
 */
internal val REWARD_NOTICE_DURATION = SnackbarDuration.Short

// Which window shows the notice: the sheet while the configuration is open, otherwise the cockpit.
internal fun rewardNoticeWindow(configurationOpen: Boolean): RewardNoticeWindow = when {
    // For example, true gives SHEET and false gives COCKPIT.
    configurationOpen -> RewardNoticeWindow.SHEET
    else -> RewardNoticeWindow.COCKPIT
}

@Composable
fun RewardNoticeHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    SnackbarHost(hostState = state, modifier = modifier.testTag("rewardNotice"))
}
