/*
 * Contract to run an action after a delay, returning a cancel token.
 */
package io.elvero.enginesimulator.app

interface AdTimerScheduler {
    fun after(delayMs: Long, action: () -> Unit): AdTimerToken
}
