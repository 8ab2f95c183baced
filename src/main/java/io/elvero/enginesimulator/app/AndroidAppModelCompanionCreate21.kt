package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupStore

internal class AndroidAppModelCompanionCreate21(
    private val receiver: StudioSetupStore,
) : suspend ((StudioSetupDocuments) -> String) -> String {
    /**
     * Passes the edit lambda to receiver.update and returns its String result unchanged.
     */
    override suspend fun invoke(p1: (StudioSetupDocuments) -> String): String = receiver.update(p1)
}
