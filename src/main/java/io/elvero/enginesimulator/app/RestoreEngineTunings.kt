/*
 * Reads stored tuning text from the engine tuning store, and a null result is passed through
 * unchanged.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EngineTuningStore

internal class RestoreEngineTunings(
    private val receiver: EngineTuningStore,
) : suspend () -> String? {
    override suspend fun invoke(): String? = receiver.restore()
}
