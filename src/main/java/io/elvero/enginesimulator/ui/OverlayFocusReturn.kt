package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.ConfigOpener

/**
 * Tracks whether the settings sheet or the reward overlay was shown, and
 * tells where focus should return once both are closed. After a reward was
 * shown, focus returns to the settings rather than to Drive Mode.
 */
class OverlayFocusReturn {
    private var pending = false
    private var rewardShown = false

    fun update(
        sheetShown: Boolean,
        rewardVisible: Boolean,
        settingsDisabled: Boolean,
        opener: ConfigOpener,
    ): FocusReturnTarget? {
        // While either overlay is open, remember it and return nothing.
        if (sheetShown || rewardVisible) {
            pending = true
            if (rewardVisible) rewardShown = true
            return null
        }
        // With settings disabled, pending stays set, so the return waits until settings are
        // enabled again.
        if (!pending || settingsDisabled) return null
        pending = false
        val completedReward = rewardShown
        rewardShown = false
        // Drive Mode gets focus only when it opened the sheet and no reward was shown.
        return if (opener == ConfigOpener.DRIVE_MODE && !completedReward) {
            FocusReturnTarget.DRIVE_MODE
        } else {
            FocusReturnTarget.SETTINGS
        }
    }
}
