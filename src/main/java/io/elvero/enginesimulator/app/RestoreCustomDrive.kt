/*
 * Loads the saved custom drive through the store's restore call and returns its CustomDriveRestore
 * result as is.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore

internal class RestoreCustomDrive(
    private val receiver: CustomDriveStore,
) : suspend () -> CustomDriveRestore {
    override suspend fun invoke(): CustomDriveRestore = receiver.restore()
}
