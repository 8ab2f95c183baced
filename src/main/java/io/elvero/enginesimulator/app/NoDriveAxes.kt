package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.DriveAxes

/** Default drive axes lookup; always returns null. */
internal suspend fun noDriveAxes(): DriveAxes? = null
