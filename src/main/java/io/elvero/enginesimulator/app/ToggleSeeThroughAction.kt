package io.elvero.enginesimulator.app

/** Toggling see-through. */
fun toggleSeeThroughAction(model: AndroidAppModel): () -> Unit =
    model::toggleSeeThrough
