package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore

internal class AndroidAppModelCompanionCreate3(
    private val receiver: LastConfirmedEngineStore,
) : suspend (LastConfirmedEngine) -> Boolean {
    /**
     * Forwards the engine to the store and returns its Boolean without checking it.
     */
    override suspend fun invoke(p1: LastConfirmedEngine): Boolean = receiver.remember(p1)
}
