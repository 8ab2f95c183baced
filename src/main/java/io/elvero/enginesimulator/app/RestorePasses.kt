/*
 * Reads the stored passes string from the pass store and passes null through.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EnginePassStore

internal class RestorePasses(
    private val receiver: EnginePassStore,
) : suspend () -> String? {
    override suspend fun invoke(): String? = receiver.restore()
}
