package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.DriveAxes

/** Default write of the custom drive axes; always reports them as not stored. */
internal suspend fun driveAxesNotRemembered(axes: DriveAxes): Boolean = false
