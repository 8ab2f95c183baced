package io.elvero.enginesimulator.app

/**
 * The boot-gate decision for the stage: a pure, timing-only policy that decides when the engine cover may leave.
 *
 * The reveal waits for the engine to be ready and for a first drawn frame, or for the surface to be reported
 * unavailable. It also waits at least [minimumMs] from the cover's first appearance. When no frame has drawn and the
 * surface is not reported unavailable, the cover still releases once [DRAW_CAP_MS] has passed since it appeared.
 *
 * Kept out of the composable so the policy can be tested without mounting a GPU engine.
 */
internal class StageBoot(var minimumMs: Long = 0L) {

    /** When the cover first rendered, on the caller's clock. The wait is measured and capped from here. */
    var appearedAtMs: Long? = null
        private set

    /** Whether the reveal has fired. One-way, so it cannot oscillate nor replay the animation. */
    var booted: Boolean = false
        private set

    fun appear(nowMs: Long) {
        // Only the first call counts, so later calls never restart the wait or the cap.
        if (appearedAtMs == null) appearedAtMs = nowMs
    }

    /**
     * How long to hold the engine's status message so a fast boot does not flash it. Before the cover has appeared
     * the full delay applies; after, only the remainder. Clamped to the range 0..[STATUS_DELAY_MS].
     */
    fun statusDelayMs(nowMs: Long): Long {
        val appeared = appearedAtMs ?: return STATUS_DELAY_MS
        // If the cover appeared at 1000 ms, this gives 250 at 1150 ms and 0 from 1400 ms. A clock
        // reading earlier than the appearance still gives 400.
        return (STATUS_DELAY_MS - (nowMs - appeared)).coerceIn(0L, STATUS_DELAY_MS)
    }

    /**
     * Decides the reveal and records it. Once booted, every later call returns true.
     *
     * [surfaceUnavailable] covers the case where the engine reports ready but no frame ever draws; it counts as drawn.
     */
    fun update(engineReady: Boolean, firstDrawn: Boolean, surfaceUnavailable: Boolean, nowMs: () -> Long): Boolean {
        // Checked before readiness so that a later not-ready report cannot undo the reveal.
        if (booted) return true
        if (!engineReady) return false
        val drawn = firstDrawn || surfaceUnavailable
        // With no minimum, a drawn frame reveals at once, even before appear() has recorded a
        // time.
        if (drawn && minimumMs <= 0L) {
            booted = true
            return true
        }
        // Without an appearance time, neither the minimum nor the cap can be measured, so keep
        // waiting.
        val appeared = appearedAtMs ?: return false
        val elapsed = nowMs() - appeared
        // Both the minimum and the cap are measured from the appearance. With minimumMs 300 and a
        // frame drawn at 100 ms, this stays false until 300 ms. With no frame, it releases at 5000
        // ms, or at minimumMs if that is later.
        booted = elapsed >= minimumMs && (drawn || elapsed >= DRAW_CAP_MS)
        return booted
    }

    /** Same decision, with the engine only counted as ready once no scene is pending. */
    fun update(
        engineReady: Boolean,
        scenePending: Boolean,
        firstDrawn: Boolean,
        surfaceUnavailable: Boolean,
        nowMs: () -> Long,
    ): Boolean {
        val sceneReady = !scenePending
        return update(engineReady && sceneReady, firstDrawn, surfaceUnavailable, nowMs)
    }

    companion object {
        /** How long the status message is held back after the cover appears. */
        const val STATUS_DELAY_MS = 400L

        /** The reveal's fade length, in ms. */
        const val FADE_MS = 200

        /** How long the cover takes to leave, in ms. */
        const val LEAVE_MS = 200L

        /** The longest the cover may wait for the first frame once the engine is ready. */
        const val DRAW_CAP_MS = 5_000L

        /** Whether the cover has been leaving long enough to be unmounted. */
        fun coverUnmounted(leftMs: Double): Boolean =
            leftMs >= LEAVE_MS

        /** The loading indicator shows only with its status message, and never under reduced motion. */
        fun showsIndicator(statusShown: Boolean, reducedMotion: Boolean): Boolean =
            statusShown && !reducedMotion
    }

}
