/*
 * Callback object that passes an engine index to the app model without checking it.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel

internal class SelectEngineFunction(
    private val app: AndroidAppModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        app.selectEngine(index)
    }
}
