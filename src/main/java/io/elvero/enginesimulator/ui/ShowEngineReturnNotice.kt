/*
 * Shows the message as a snackbar lasting REWARD_NOTICE_DURATION and suspends until it is
 * dismissed.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showEngineReturnNotice(rewardNotice: SnackbarHostState, message: String) {
    rewardNotice.showSnackbar(
        message = message,
        duration = REWARD_NOTICE_DURATION,
    )
}
