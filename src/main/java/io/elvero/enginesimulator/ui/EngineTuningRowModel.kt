package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.persistence.EngineTuningChange

/** One tuning row: its title, its option labels with the change each makes, the selected option and an optional hint. */
data class EngineTuningRowModel(
    val rowId: EngineTuningRowId,
    val labelRes: Int,
    val optionLabels: List<Int>,
    val changes: List<EngineTuningChange>,
    val selectedIndex: Int,
    val hintRes: Int?,
) {
    val testTag: String get() = rowId.tag
    val hintTag: String get() = rowId.tag + "Hint"
}
