/*
 * Reads the stored sound enabled flag from the sound preference store as a Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.SoundPreferenceStore

internal class RestoreSound(
    private val receiver: SoundPreferenceStore,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = receiver.restore()
}
