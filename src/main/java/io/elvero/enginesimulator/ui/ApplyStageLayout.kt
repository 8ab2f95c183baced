/*
 * Passes the stage size and the framing's top and bottom values on to the app model.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel

internal fun applyStageLayout(app: AndroidAppModel, stageWidth: Double, stageHeight: Double, framing: StudioStageLayout.Framing) {
    app.setStageLayout(stageWidth, stageHeight, framing.top, framing.bottom)
}
