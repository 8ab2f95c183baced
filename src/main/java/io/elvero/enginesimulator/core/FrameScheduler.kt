/*
 * Requests and cancels frame callbacks, which receive a Long timestamp.
 */
package io.elvero.enginesimulator.core

interface FrameScheduler {
    fun postFrame()

    fun cancelFrame()

    var onFrame: ((Long) -> Unit)?
}
