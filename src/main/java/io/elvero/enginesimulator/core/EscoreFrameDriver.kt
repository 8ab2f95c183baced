/*
 * Runs a tick loop on a FrameScheduler. start posts a frame; each frame takes a delta from
 * FrameDeltaClock, passes it with the current flags to onTick, then reposts while still running.
 * Every call must come from the constructing thread. close stops the loop and detaches from the
 * scheduler, and any later start throws.
 */
package io.elvero.enginesimulator.core

class EscoreFrameDriver(
    private val scheduler: FrameScheduler,
    private val flags: () -> FrameFlags,
    private val onTick: (Double, FrameFlags) -> Unit
) : AutoCloseable {
    private val owner = Thread.currentThread()
    private val deltaClock = FrameDeltaClock()
    private var running = false
    private var closed = false

    init { scheduler.onFrame = { frameTimeNanos -> doFrame(frameTimeNanos) } }

    private fun checkOwner() {
        check(Thread.currentThread() === owner) { "frame clock called from another thread" }
    }

    fun start() {
        checkOwner()
        check(!closed) { "frame clock is closed" }
        if (running) return
        deltaClock.reset(); running = true; scheduler.postFrame()
    }

    fun stop() {
        checkOwner()
        if (!running) return
        running = false; scheduler.cancelFrame(); deltaClock.reset()
    }

    internal fun doFrame(frameTimeNanos: Long) {
        checkOwner()
        if (!running) return
        // A null sample skips onTick for that frame. A throwing tick stops the loop before
        // rethrowing, so no further frame is posted.
        try { deltaClock.sample(frameTimeNanos)?.let { onTick(it, flags()) } } catch (failure: Throwable) { stop(); throw failure }
        // Rechecked because onTick may have called stop.
        if (running) scheduler.postFrame()
    }

    override fun close() {
        checkOwner()
        if (closed) return
        // Clearing onFrame stops the scheduler from calling back into this driver after close.
        stop(); scheduler.onFrame = null; closed = true
    }

    companion object {
        fun forSession(session: EscoreSession, flags: () -> FrameFlags): EscoreFrameDriver =
            EscoreFrameDriver(ChoreographerFrameScheduler(), flags) { d, f ->
                session.frame(d, f.paused, f.hidden)
            }
    }
}
