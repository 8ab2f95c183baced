/*
 * Forwards the passes string to the pass store's remember call and returns its Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EnginePassStore

internal class RememberPasses(
    private val receiver: EnginePassStore,
) : suspend (String) -> Boolean {
    override suspend fun invoke(passes: String): Boolean = receiver.remember(passes)
}
