package io.elvero.enginesimulator.app

/** Toggles the cockpit view menu. */
fun toggleViewMenuAction(model: AndroidAppModel): () -> Unit =
    model::toggleViewMenu
