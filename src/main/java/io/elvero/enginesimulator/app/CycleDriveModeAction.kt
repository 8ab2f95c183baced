package io.elvero.enginesimulator.app

/** Cycling the drive mode. */
fun cycleDriveModeAction(model: AndroidAppModel): () -> Unit = model::cycleDriveMode
