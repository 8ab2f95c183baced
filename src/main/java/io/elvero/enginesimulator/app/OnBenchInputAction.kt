package io.elvero.enginesimulator.app

/** Reports engine bench input, forwarded to [AndroidAppModel.onBenchInput]. */
fun onBenchInputAction(model: AndroidAppModel): () -> Unit = model::onBenchInput
