/*
 * Forwards tuning text to the engine tuning store's remember call and returns the Boolean it
 * reports.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EngineTuningStore

internal class RememberEngineTunings(
    private val receiver: EngineTuningStore,
) : suspend (String) -> Boolean {
    override suspend fun invoke(text: String): Boolean = receiver.remember(text)
}
