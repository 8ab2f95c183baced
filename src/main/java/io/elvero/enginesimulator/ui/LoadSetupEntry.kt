/*
 * Loads a saved setup entry into the app model by handing over only its setup.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.persistence.StudioSetupEntry

internal suspend fun loadSetupEntry(app: AndroidAppModel, entry: StudioSetupEntry) {
    app.loadSavedSetup(entry.setup)
}
