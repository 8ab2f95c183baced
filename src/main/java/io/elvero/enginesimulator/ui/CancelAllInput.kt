/*
 * Cancels all pending input through the app model's input object.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel

internal fun cancelAllInput(app: AndroidAppModel) {
    app.input.cancelAll()
}
