/*
 * Mirrors predictive-back progress into inspectBack, toggles inspection when the gesture
 * completes, and resets the progress afterwards.
 */
package io.elvero.enginesimulator.ui

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import io.elvero.enginesimulator.app.AndroidAppModel
import kotlinx.coroutines.flow.Flow

internal suspend fun collectBackProgressForInspection(
    flow: Flow<BackEventCompat>,
    app: AndroidAppModel,
    inspectBack: MutableFloatState,
) {
    try {
        flow.collect(InspectBackCollector(inspectBack))
        // Reached only if collect returns normally, so an exception from the flow skips the
        // toggle.
        app.toggleInspection()
    } finally {
        inspectBack.floatValue = 0f
    }
}
