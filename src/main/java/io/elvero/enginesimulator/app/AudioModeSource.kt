/*
 * Abstracts reading the audio mode and subscribing to its changes.
 */
package io.elvero.enginesimulator.app

internal interface AudioModeSource {
    fun mode(): Int

    fun observe(onChange: () -> Unit)

    fun stopObserving()
}
