package io.elvero.enginesimulator.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Closes the picker when the sheet reports a valid [SheetValue.Hidden] state
 * while the picker is still marked open.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class StudioPickerSheetCollector(
    private val isOpenDelegate: State<Boolean>,
    private val closeDelegate: State<() -> Unit>,
) : FlowCollector<Pair<SheetValue, Boolean>> {
    override suspend fun emit(value: Pair<SheetValue, Boolean>) {
        val (target, valid) = value
        // The isOpen check keeps an already-closed picker from being closed again.
        if (valid && target == SheetValue.Hidden && isOpenDelegate.value) {
            // Read at emit time, so the latest close callback runs.
            closeDelegate.value.invoke()
        }
    }
}
