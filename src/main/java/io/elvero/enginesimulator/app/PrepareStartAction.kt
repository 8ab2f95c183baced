package io.elvero.enginesimulator.app

/** The starter button, forwarded to [AndroidAppModel.prepareStart]. */
fun prepareStartAction(model: AndroidAppModel): () -> Boolean =
    model::prepareStart
