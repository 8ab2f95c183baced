/*
 * Maps the setup editor's state to string resource ids for its confirm label, its notice and its
 * error.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.persistence.StudioSetupSaveException
import io.elvero.enginesimulator.persistence.StudioSetupSaveFailure

internal object SavedSetupSheetCopy {
    /**
     * Saving wins over the kind: delete while saving still shows setup_saving, and null or unknown
     * kinds get the save label.
     */
    fun confirmRes(kind: String?, saving: Boolean): Int = when {
        saving -> R.string.setup_saving
        kind == "delete" -> R.string.setup_delete
        kind == "replace" -> R.string.setup_replace_action
        else -> R.string.setup_save_action
    }

    /**
     * Replace reads as saved, since only delete differs.
     */
    fun noticeRes(kind: String?): Int = if (kind == "delete") R.string.setup_deleted else R.string.setup_saved

    // A failed read gets its own message; every other failure reads as a failed save.
    fun failureRes(error: Throwable): Int =
        if ((error as? StudioSetupSaveException)?.failure == StudioSetupSaveFailure.READ) {
            R.string.setup_read_failed
        } else {
            R.string.setup_save_failed
        }

    fun loadDisabled(saving: Boolean, sheetDisabled: Boolean): Boolean = saving || sheetDisabled
}
