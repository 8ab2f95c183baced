/*
 * Posts AudioTicker tasks onto the main thread's looper after the given delay, and cancels them by
 * removing any still-pending instances of that same Runnable.
 */
package io.elvero.enginesimulator.app

import android.os.Handler
import android.os.Looper

internal class HandlerAudioTicker : AudioTicker {
    private val handler = Handler(Looper.getMainLooper())
    override fun post(delayMs: Long, task: Runnable) { handler.postDelayed(task, delayMs) }
    override fun cancel(task: Runnable) { handler.removeCallbacks(task) }
}
