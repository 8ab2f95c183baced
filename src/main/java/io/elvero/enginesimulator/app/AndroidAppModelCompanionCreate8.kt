package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore

private class AndroidAppModelCompanionCreate8(
    private val receiver: CustomDriveStore,
) : suspend () -> CustomDriveRestore? {
    /**
     * Each call reads the store again; a null result passes through.
     */
    override suspend fun invoke(): CustomDriveRestore? = receiver.restore()
}
