package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.persistence.CustomDriveStore

internal class AndroidAppModelCompanionCreate9(
    private val receiver: CustomDriveStore,
) : suspend (DriveAxes) -> Boolean {
    /**
     * Stores the axes as given and returns the store's Boolean result.
     */
    override suspend fun invoke(p1: DriveAxes): Boolean = receiver.remember(p1)
}
