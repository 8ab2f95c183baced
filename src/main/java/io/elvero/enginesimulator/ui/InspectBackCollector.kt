/*
 * Copies each back event's progress value into a shared float state.
 */
package io.elvero.enginesimulator.ui

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors predictive-back gesture progress into the inspect-back state. */
internal class InspectBackCollector(private val inspectBack: MutableFloatState) : FlowCollector<BackEventCompat> {
    /**
     * Runs once per emitted event, so the state holds only the latest progress.
     */
    override suspend fun emit(event: BackEventCompat) {
        inspectBack.floatValue = event.progress
    }
}
