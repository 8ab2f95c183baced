package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EngineTuningStore

internal class AndroidAppModelCompanionCreate23(
    private val receiver: EngineTuningStore,
) : suspend (String) -> Boolean {
    /**
     * Returns the store's own Boolean from remember, unchanged and unchecked.
     */
    override suspend fun invoke(p1: String): Boolean = receiver.remember(p1)
}
