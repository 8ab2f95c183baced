package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.DriveAxes

/** Default check on the given drive axes; always false. */
internal suspend fun driveAxesCheck(axes: DriveAxes): Boolean = false
