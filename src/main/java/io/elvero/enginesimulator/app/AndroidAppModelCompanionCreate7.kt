package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.EnginePassStore

internal class AndroidAppModelCompanionCreate7(
    private val receiver: EnginePassStore,
) : suspend (String) -> Boolean {
    /**
     * The string is passed on unchanged; nothing is checked here.
     */
    override suspend fun invoke(p1: String): Boolean = receiver.remember(p1)
}
