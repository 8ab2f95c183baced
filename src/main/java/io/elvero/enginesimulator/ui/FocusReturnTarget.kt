package io.elvero.enginesimulator.ui

/** Controls that focus can return to, each with its test tag. */
enum class FocusReturnTarget(val testTag: String) {
    /**
     * Each entry's tag names one control, so keep the strings distinct.
     */
    SETTINGS("settingsButton"),
    DRIVE_MODE("driveMode"),
}
