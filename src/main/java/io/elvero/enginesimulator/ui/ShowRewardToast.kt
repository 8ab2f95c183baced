package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Uses the same duration as showEngineReturnNotice and also suspends until dismissed.
 */
internal suspend fun showRewardToast(rewardNotice: SnackbarHostState, message: String) {
    rewardNotice.showSnackbar(
        message = message,
        duration = REWARD_NOTICE_DURATION,
    )
}
