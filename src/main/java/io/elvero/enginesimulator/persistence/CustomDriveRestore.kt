/*
 * Sealed restore result where Saved carries DriveAxes and Missing and Broken carry nothing, so an
 * exhaustive when must handle all three.
 */
package io.elvero.enginesimulator.persistence

import io.elvero.enginesimulator.cockpit.DriveAxes

sealed interface CustomDriveRestore {
    data class Saved(val axes: DriveAxes) : CustomDriveRestore
    data object Missing : CustomDriveRestore
    data object Broken : CustomDriveRestore
}
