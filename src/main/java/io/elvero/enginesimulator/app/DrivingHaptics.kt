/*
 * Drives a native haptic tracker one step at a time. Each step sends the tracker, the session, the
 * current time in milliseconds and the enabled flag through the gateway. The returned cue number
 * is mapped to a HapticAction, which is played on the sink only when enabled. Instances come only
 * from open, which refuses a zero tracker handle, and close destroys the tracker. Every call must
 * come from the thread that created the instance, and step fails once closed.
 */
package io.elvero.enginesimulator.app

import android.os.SystemClock
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.HapticSink

class DrivingHaptics private constructor(
    private val session: Long,
    private val tracker: Long,
    private val gateway: DrivingHapticGateway,
    private val sink: HapticSink,
    private val nowMs: () -> Double,
) : AutoCloseable {
    /**
     * Captured at construction, so the thread that called open is the only one allowed to step or
     * close.
     */
    private val owner = Thread.currentThread()
    private var closed = false

    private fun assertOwner() {
        check(Thread.currentThread() === owner) { "driving haptics called from another thread" }
    }

    fun step(enabled: Boolean) {
        assertOwner()
        check(!closed) { "driving haptics are closed" }
        // The tracker is stepped even when disabled, but nothing is played then; unmapped cues
        // such as NONE give null and play nothing.
        val action = actionFor(gateway.step(tracker, session, nowMs(), enabled))
        if (enabled && action != null) sink.play(action)
    }

    override fun close() {
        assertOwner()
        if (closed) return
        // Destroy runs before closed is set, so if it throws, a later close calls destroy again.
        gateway.destroy(tracker)
        closed = true
    }

    companion object {
        const val NONE = 0
        const val CATCH = 1
        const val SHIFT = 2
        const val LIMITER = 3
        const val AFTERFIRE = 4
        const val LAUNCH_STAGED = 5
        const val LAUNCH = 6
        const val CATCH_TRIPLE = 7
        const val STALL = 8

        fun actionFor(cue: Int): HapticAction? = when (cue) {
            CATCH -> HapticAction.ENGINE_CATCH
            SHIFT -> HapticAction.SHIFT
            LIMITER -> HapticAction.LIMITER
            AFTERFIRE -> HapticAction.AFTERFIRE
            LAUNCH_STAGED -> HapticAction.LAUNCH_STAGED
            LAUNCH -> HapticAction.LAUNCH
            CATCH_TRIPLE -> HapticAction.ENGINE_CATCH_TRIPLE
            STALL -> HapticAction.STALL
            else -> null
        }

        fun open(
            session: Long,
            gateway: DrivingHapticGateway,
            sink: HapticSink,
            nowMs: () -> Double = { SystemClock.elapsedRealtimeNanos() / 1e6 },
        ): DrivingHaptics? {
            val tracker = gateway.create(session)
            // A zero handle is treated as failure: the caller gets null and there is nothing to
            // close.
            if (tracker == 0L) return null
            return DrivingHaptics(session, tracker, gateway, sink, nowMs)
        }

        fun nativeGateway(advanced: JniAdvancedGateway): DrivingHapticGateway =
            object : DrivingHapticGateway {
                override fun create(session: Long) = advanced.createHapticTracker(session)

                override fun step(tracker: Long, session: Long, nowMs: Double, enabled: Boolean) =
                    advanced.stepHaptics(tracker, session, nowMs, enabled)

                override fun destroy(tracker: Long) = advanced.destroyHapticTracker(tracker)
            }
    }
}
