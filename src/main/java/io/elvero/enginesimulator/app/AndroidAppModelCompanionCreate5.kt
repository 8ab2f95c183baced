package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.SoundPreferenceStore

internal class AndroidAppModelCompanionCreate5(
    private val receiver: SoundPreferenceStore,
) : suspend (Boolean) -> Boolean {
    /**
     * Returns the store's result, not the enabled flag passed in.
     */
    override suspend fun invoke(p1: Boolean): Boolean = receiver.remember(p1)
}
