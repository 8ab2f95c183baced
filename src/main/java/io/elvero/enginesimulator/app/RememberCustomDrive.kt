/*
 * Wraps the custom drive store's remember call as a suspending function that takes drive axes and
 * passes back its Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.persistence.CustomDriveStore

internal class RememberCustomDrive(
    private val receiver: CustomDriveStore,
) : suspend (DriveAxes) -> Boolean {
    override suspend fun invoke(axes: DriveAxes): Boolean = receiver.remember(axes)
}
