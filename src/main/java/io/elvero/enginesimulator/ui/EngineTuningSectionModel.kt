/*
 * Builds the Settings panel's engine tuning block from saved tuning state and the engine key. The
 * companion's of checks four parts in a fixed order (charger, intake, crackle mapping, then valve)
 * and adds a row only for parts the state marks present. Each row carries a list of option labels
 * and a parallel list of changes, so the option at index i applies changes[i]. selectedIndex
 * points at the current value in those lists. The reset row follows the state's isDefault flag.
 */
package io.elvero.enginesimulator.ui

import androidx.annotation.StringRes
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.core.NativeAbi
import io.elvero.enginesimulator.persistence.EngineTuningChange
import io.elvero.enginesimulator.persistence.EngineTuningSectionState

/**
 * The engine tuning block of the Settings panel: a rebuildable model of which rows to draw
 * (a row is left out when its part isn't present).
 */
data class EngineTuningSectionModel(
    val engineNameRes: Int,
    val rows: List<EngineTuningRowModel>,
    /** A "Reset engine" row shows when anything here differs from stock. */
    val showsReset: Boolean,
) {
    companion object {
        @StringRes val TITLE: Int = R.string.tuning_section
        @StringRes val HELP: Int = R.string.tuning_help
        @StringRes val RESET: Int = R.string.tuning_reset

        /**
         * popSoundOn only decides the crackle row's hint. The selected option is found with
         * indexOf and then coerced to at least 0. A stored level of TUNE_LEVEL_SMALL gives index
         * 1, while a value missing from the list gives -1 and falls back to the first option.
         */
        fun of(state: EngineTuningSectionState, engineKey: String, popSoundOn: Boolean): EngineTuningSectionModel {
            val rows = mutableListOf<EngineTuningRowModel>()
            if (state.rows.charger) {
                rows.add(
                    EngineTuningRowModel(
                        rowId = EngineTuningRowId.CHARGER,
                        labelRes = R.string.tuning_charger,
                        optionLabels = LEVEL_LABELS,
                        changes = LEVELS.map { EngineTuningChange.Charger(it) },
                        selectedIndex = LEVELS.indexOf(state.chargerLevel).coerceAtLeast(0),
                        hintRes = null,
                    ),
                )
            }
            if (state.rows.intake) {
                rows.add(
                    EngineTuningRowModel(
                        rowId = EngineTuningRowId.INTAKE,
                        labelRes = R.string.tuning_intake,
                        optionLabels = LEVEL_LABELS,
                        changes = LEVELS.map { EngineTuningChange.Intake(it) },
                        selectedIndex = LEVELS.indexOf(state.intakeLevel).coerceAtLeast(0),
                        hintRes = null,
                    ),
                )
            }
            // Crackle Mapping: only the choices that have a label; with pop sounds off the row
            // still shows, carrying a hint.
            val crackleChoices = state.rows.crackleChoices.filter { crackleLabel(it) != null }
            // The row needs both the part and at least one labelled choice. If crackleChoices
            // holds only values other than the stock and crackle maps, the filtered list is empty
            // and no row is added. The options keep the order of state.rows.crackleChoices.
            if (state.rows.crackleMap && crackleChoices.isNotEmpty()) {
                rows.add(
                    EngineTuningRowModel(
                        rowId = EngineTuningRowId.CRACKLE_MAP,
                        labelRes = R.string.tuning_crackle_map,
                        optionLabels = crackleChoices.map { crackleLabel(it)!! },
                        changes = crackleChoices.map { EngineTuningChange.CrackleMap(it) },
                        selectedIndex = crackleChoices.indexOf(state.crackleMap).coerceAtLeast(0),
                        hintRes = if (popSoundOn) null else R.string.tuning_crackle_map_pops_off,
                    ),
                )
            }
            // The valve row; the valved setting carries a hint.
            if (state.rows.valve) {
                // The hint follows the current value, so it shows only while the valved setting is
                // selected and goes away once stock is chosen.
                rows.add(
                    EngineTuningRowModel(
                        rowId = EngineTuningRowId.VALVE,
                        labelRes = R.string.tuning_valve,
                        optionLabels = VALVE_LABELS,
                        changes = VALVES.map { EngineTuningChange.Valve(it) },
                        selectedIndex = VALVES.indexOf(state.valve).coerceAtLeast(0),
                        hintRes = if (state.valve == NativeAbi.VALVE_PART_VALVED) R.string.tuning_valve_hint else null,
                    ),
                )
            }
            return EngineTuningSectionModel(
                engineNameRes = CockpitPresentation.engineNameRes(engineKey),
                rows = rows,
                showsReset = !state.isDefault,
            )
        }

        /**
         * LEVELS and LEVEL_LABELS must keep the same length and order, since the label at index i
         * names the change built from LEVELS[i]. The same holds for VALVES and VALVE_LABELS.
         */
        private val LEVELS = listOf(NativeAbi.TUNE_LEVEL_OFF, NativeAbi.TUNE_LEVEL_SMALL, NativeAbi.TUNE_LEVEL_LARGE)
        private val LEVEL_LABELS =
            listOf(R.string.tuning_level_off, R.string.tuning_level_small, R.string.tuning_level_large)
        private val VALVES = listOf(NativeAbi.VALVE_PART_STOCK, NativeAbi.VALVE_PART_VALVED)
        private val VALVE_LABELS = listOf(R.string.tuning_valve_stock, R.string.tuning_valve_valved)

        /** Crackle Mapping's label for a map value, or null when the value has no option in the row. */
        private fun crackleLabel(map: Int): Int? = when (map) {
            NativeAbi.CRACKLE_MAP_STOCK -> R.string.tuning_crackle_map_stock
            NativeAbi.CRACKLE_MAP_CRACKLE -> R.string.tuning_crackle_map_crackle
            else -> null
        }
    }
}
