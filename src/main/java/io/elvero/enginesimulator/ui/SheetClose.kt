package io.elvero.enginesimulator.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue

/**
 * Idempotent sheet close. Several paths can request closing the same sheet, so each
 * entry checks that the sheet is still open before closing; a late request then
 * cannot close a sheet that has been reopened.
 */
@OptIn(ExperimentalMaterial3Api::class)
class SheetClose(
    private val isOpen: () -> Boolean,
    private val close: () -> Unit,
) {
    /** End of a one-shot close animation. Closes only while still open. */
    fun done() { if (isOpen()) close() }

    /** Snapshot-flow tick. Only a tick that begins animating the sheet to Hidden closes. */
    fun motion(target: SheetValue, animating: Boolean) {
        // Ticks that are settled or head elsewhere are ignored; isOpen still spares a reopened
        // sheet.
        if (animating && target == SheetValue.Hidden && isOpen()) close()
    }

    /** Sheet self-dismissal. Closes only while still open. */
    fun dismissed() { if (isOpen()) close() }
}
