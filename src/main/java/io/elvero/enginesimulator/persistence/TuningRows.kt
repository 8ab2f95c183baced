package io.elvero.enginesimulator.persistence

/**
 * Which tuning rows are selected.
 */
data class TuningRows(
    val charger: Boolean,
    val intake: Boolean,
    val crackleMap: Boolean,
    val valve: Boolean,
    val crackleChoices: List<Int>,
) {
    /**
     * Only the four row flags count; a selection with crackleChoices but no flags is still empty,
     * and its factoryPatch is all null.
     */
    val isEmpty: Boolean
        get() = !charger && !intake && !crackleMap && !valve

    /** Factory values for the selected rows only; unselected rows remain `null`. */
    fun factoryPatch(factory: EngineTuning): EngineTuningPatch =
        EngineTuningPatch(
            induction = factory.induction.takeIf { charger || intake },
            boost = factory.boost.takeIf { charger || intake },
            intakeLevel = factory.intakeLevel.takeIf { charger || intake },
            crackleMap = factory.crackleMap.takeIf { crackleMap },
            valve = factory.valve.takeIf { valve },
        )
}
