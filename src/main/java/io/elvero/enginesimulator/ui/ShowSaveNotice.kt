/*
 * Shows a save notice with the reward notice's duration.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSaveNotice(notice: SnackbarHostState, message: String) {
    notice.showSnackbar(message, duration = REWARD_NOTICE_DURATION)
}
