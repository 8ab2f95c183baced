/*
 * Callback object that returns the Long produced by the app model's stageBootAppear.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel

internal class StageBootAppearFunction(private val app: AndroidAppModel) : () -> Long {
    override fun invoke(): Long = app.stageBootAppear()
}
