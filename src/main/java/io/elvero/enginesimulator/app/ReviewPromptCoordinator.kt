/*
 * Decides when to request a review prompt after the user stops the engine, feeding per-frame state
 * and the persisted store into ReviewPromptPolicy. frame accumulates throttle time and records ad
 * times. stopByUser waits two seconds, checks eligibility, then asks requestInfo for a launcher
 * and checks once more before invoking it. A generation counter shared by stopByUser and interrupt
 * discards stale callbacks.
 */
package io.elvero.enginesimulator.app

class ReviewPromptCoordinator(
    private val store: ReviewPromptStore,
    private val elapsedMs: () -> Long,
    private val wallMs: () -> Long,
    private val schedule: (delayMs: Long, task: () -> Unit) -> Unit,
    private val safe: () -> Boolean,
    private val requestInfo: ((() -> Unit) -> Unit) -> Unit,
) {
    private var started = false
    private var throttleSeconds = 0.0
    private var lastAdMs: Long? = null
    private var lastLookupMs: Long? = null
    // Bumped on every stop or interrupt so that pending callbacks from older requests are ignored.
    private var generation = 0L
    private var attempted = false

    fun start() {
        // Guards against counting one launch twice if start is called again.
        if (started) return
        started = true
        store.launches += 1
    }

    fun frame(
        delta: Double,
        running: Boolean,
        throttle: Double,
        usable: Boolean,
        adActive: Boolean,
    ) {
        if (adActive) {
            lastAdMs = elapsedMs()
        }
        if (usable && !adActive && running && throttle > 0.0) {
            // Clamping caps a long stalled frame at one second; for example, a delta of 3.5 adds
            // only 1.0.
            throttleSeconds += delta.coerceIn(0.0, 1.0)
        }
    }

    private fun eligible(): Boolean = ReviewPromptPolicy.eligible(
        ReviewPromptPolicy.Inputs(
            launches = store.launches,
            throttleSeconds = throttleSeconds,
            foreground = safe(),
            surfaceAvailable = safe(),
            engineRunning = false,
            secondsSinceAd = lastAdMs?.let { (elapsedMs() - it).coerceAtLeast(0L).div(1000.0) },
            lastAttemptMs = store.lastAttemptMs,
            nowMs = wallMs(),
            attemptedThisLaunch = attempted,
        )
    )

    fun stopByUser() {
        val current = ++generation
        schedule(2_000L) {
            if (current != generation || !eligible()) return@schedule
            val now = elapsedMs()
            val last = lastLookupMs
            // Lookups under 30 s apart are skipped; for example, a lookup at 10 000 ms blocks one
            // at 35 000 ms.
            if (last != null && now - last < 30_000L) return@schedule
            lastLookupMs = now
            requestInfo {
                // Checked again because the lookup may finish after a newer stop or an interrupt.
                if (current != generation || !eligible()) return@requestInfo
                attempted = true
                store.lastAttemptMs = wallMs()
                it()
            }
        }
    }

    fun interrupt() {
        generation += 1
    }
}
