package io.elvero.enginesimulator.app

/** Opens the configuration. */
fun openConfigurationAction(model: AndroidAppModel): () -> Unit =
    model::openConfiguration
