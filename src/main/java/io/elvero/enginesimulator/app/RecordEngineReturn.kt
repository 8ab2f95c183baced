/*
 * Stores the catalog's default engine as the last confirmed engine, marked DEFAULT rather than the
 * REWARD mark used for a granted engine.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EngineConfirmation
import io.elvero.enginesimulator.persistence.LastConfirmedEngine

internal suspend fun AndroidAppModel.recordEngineReturn() {
    // Failures are ignored; the result is discarded.
    runCatching {
        rememberConfirmed(
            LastConfirmedEngine(
                catalog.defaultEngine.key,
                EngineConfirmation.DEFAULT,
            ),
        )
    }
}
