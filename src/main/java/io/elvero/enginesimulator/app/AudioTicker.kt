/*
 * Declares how to schedule a Runnable after a delay and how to cancel it.
 */
package io.elvero.enginesimulator.app

interface AudioTicker {
    fun post(delayMs: Long, task: Runnable)
    fun cancel(task: Runnable)
}
