/*
 * Forwards the sound enabled flag to the sound preference store and returns its Boolean result.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.SoundPreferenceStore

internal class RememberSound(
    private val receiver: SoundPreferenceStore,
) : suspend (Boolean) -> Boolean {
    override suspend fun invoke(enabled: Boolean): Boolean = receiver.remember(enabled)
}
