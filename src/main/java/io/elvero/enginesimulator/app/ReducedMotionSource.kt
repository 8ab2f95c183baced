/*
 * Abstracts a reduced-motion setting that can be read and watched for changes.
 */
package io.elvero.enginesimulator.app

interface ReducedMotionSource {
    fun read(): Boolean

    fun observe(onChange: () -> Unit)

    fun stopObserving()
}
