/*
 * Adapts Android's Choreographer to FrameScheduler. One reusable FrameCallback forwards each frame
 * time to onFrame; postFrame requests a single next frame and cancelFrame withdraws it.
 * Construction and both calls must run on the main thread, or check throws IllegalStateException.
 */
package io.elvero.enginesimulator.core

import android.os.Looper
import android.view.Choreographer

class ChoreographerFrameScheduler : FrameScheduler {
    private val choreographer: Choreographer
    private val callback: Choreographer.FrameCallback

    override var onFrame: ((Long) -> Unit)? = null

    init {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Choreographer requires Android main thread" }
        choreographer = Choreographer.getInstance()
        // The callback is created once so removeFrameCallback matches the posted instance, and
        // onFrame is read at fire time, so clearing it silences frames already posted.
        callback = Choreographer.FrameCallback { frameTimeNanos -> onFrame?.invoke(frameTimeNanos) }
    }

    override fun postFrame() {
        check(Looper.myLooper() == Looper.getMainLooper())
        choreographer.postFrameCallback(callback)
    }

    override fun cancelFrame() {
        check(Looper.myLooper() == Looper.getMainLooper())
        choreographer.removeFrameCallback(callback)
    }
}
