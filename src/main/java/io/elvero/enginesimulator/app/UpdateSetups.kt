package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupStore

internal class UpdateSetups(
    private val receiver: StudioSetupStore,
) : suspend ((StudioSetupDocuments) -> String) -> String {
    /**
     * Passes the edit lambda to receiver.update and returns its String result unchanged.
     */
    override suspend fun invoke(edit: (StudioSetupDocuments) -> String): String = receiver.update(edit)
}
