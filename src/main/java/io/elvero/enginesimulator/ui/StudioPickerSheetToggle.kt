package io.elvero.enginesimulator.ui

/** Suspend step that inverts the emitted flag. */
internal suspend fun studioPickerSheetToggle(self: Boolean): Boolean {
    // Pure negation with no side effect; the body never suspends.
    return !self
}
