package io.elvero.enginesimulator.app

/** Closes the cockpit view menu, forwarded to [AndroidAppModel.closeViewMenu]. */
fun closeViewMenuAction(model: AndroidAppModel): () -> Unit = model::closeViewMenu
