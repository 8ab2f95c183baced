package io.elvero.enginesimulator.app

/** Reports a user action, forwarded to [AndroidAppModel.onUserAction]. */
fun onUserActionAction(model: AndroidAppModel): () -> Unit = model::onUserAction
