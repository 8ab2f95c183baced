/*
 * Runs actions on the main looper after a delay, and the returned token removes that same
 * Runnable, which cancels it if it has not run yet.
 */
package io.elvero.enginesimulator.app

import android.os.Handler
import android.os.Looper

internal class MainThreadAdTimer : AdTimerScheduler {
    private val handler = Handler(Looper.getMainLooper())

    override fun after(delayMs: Long, action: () -> Unit): AdTimerToken {
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMs)
        return AdTimerToken { handler.removeCallbacks(runnable) }
    }
}
