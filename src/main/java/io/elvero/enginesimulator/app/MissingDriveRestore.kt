package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.CustomDriveRestore

/** Default drive restore; always reports it as missing. */
internal suspend fun missingDriveRestore(): CustomDriveRestore.Missing = CustomDriveRestore.Missing
