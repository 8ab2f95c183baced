/*
 * Callback object that closes the studio through the app model when invoked.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel

internal class CloseStudioFunction(private val app: AndroidAppModel) : () -> Unit {
    override fun invoke() {
        app.closeStudio()
    }
}
