package io.elvero.enginesimulator.app

/** Picking a cockpit view by index. */
fun pickViewAction(model: AndroidAppModel): (Int) -> Unit = model::pickView
