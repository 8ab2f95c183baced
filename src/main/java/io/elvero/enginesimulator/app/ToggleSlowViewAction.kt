package io.elvero.enginesimulator.app

/** Toggling slow view. */
fun toggleSlowViewAction(model: AndroidAppModel): () -> Unit =
    model::toggleSlowView
