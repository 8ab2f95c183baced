/*
 * Single-method handle, usable as a lambda, that cancels a scheduled action.
 */
package io.elvero.enginesimulator.app

fun interface AdTimerToken {
    fun cancel()
}
