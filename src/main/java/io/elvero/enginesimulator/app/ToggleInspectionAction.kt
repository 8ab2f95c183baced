package io.elvero.enginesimulator.app

/** Toggles inspection, forwarded to [AndroidAppModel.toggleInspection]. */
fun toggleInspectionAction(model: AndroidAppModel): () -> Unit =
    model::toggleInspection
