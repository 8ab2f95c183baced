/*
 * Exposes the confirmed engine store's suspending remember call as a function value and returns
 * the store's Boolean result unchanged.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore

internal class RememberConfirmedEngine(
    private val receiver: LastConfirmedEngineStore,
) : suspend (LastConfirmedEngine) -> Boolean {
    override suspend fun invoke(engine: LastConfirmedEngine): Boolean = receiver.remember(engine)
}
