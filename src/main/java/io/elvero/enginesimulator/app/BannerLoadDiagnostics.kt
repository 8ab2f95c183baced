/*
 * Records at most one diagnostic result for each armed banner load attempt, and throttles what it
 * writes. start arms an attempt with a generation, a fresh operation id and a start time. loaded,
 * failed and timedOut settle the attempt only when their generation matches, and settling disarms
 * it so later calls do nothing. A write is skipped once DAILY_CAP results from the past day exist,
 * or when the newest result inside REPEAT_WINDOW_MS has the same signature. Any Exception along
 * the way is swallowed.
 */
package io.elvero.enginesimulator.app

import java.util.UUID

/** Binds a banner settlement to the currently armed operation. */
class BannerLoadDiagnostics(
    private val recorder: () -> AdDiagnosticRecording,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var generation: Int? = null
    private var operationId: UUID? = null
    private var startedAtMs: Long = 0L

    fun start(generation: Int) = safely {
        this.generation = generation
        operationId = UUID.randomUUID()
        startedAtMs = elapsedMs()
    }

    fun loaded(generation: Int) = settle(
        generation = generation,
        signature = LOADED,
    ) { recorder, id, durationMs ->
        recorder.recordBannerLoaded(id, durationMs)
    }

    fun failed(generation: Int, details: AdFailureDetails) {
        // Forces the stage to BANNER_LOAD whatever stage the caller passed.
        val failure = details.copy(stage = AdFailureStage.BANNER_LOAD)
        settle(generation, signature(failure)) { recorder, id, durationMs ->
            recorder.recordFailure(id, failure.copy(loadDurationMs = durationMs))
        }
    }

    fun timedOut(generation: Int) = failed(
        generation,
        AdFailureDetails(
            stage = AdFailureStage.BANNER_LOAD,
            kind = AdFailureKind.TIMEOUT,
        ),
    )

    private fun settle(
        generation: Int,
        signature: String,
        write: (AdDiagnosticRecording, UUID, Long?) -> Unit,
    ) {
        safely {
            // With nothing armed the attempt was already settled or never started, and a stale
            // generation returns without disarming the current attempt.
            val id = operationId ?: return
            if (this.generation != generation) return
            // Disarming happens before the throttle checks, so a suppressed result still ends the
            // attempt.
            operationId = null
            val elapsed = elapsedMs() - startedAtMs
            // A duration outside 0..MAX_DURATION_MS is recorded as null rather than clamped.
            val durationMs = elapsed.takeIf { it in 0L..AdFailureDetails.MAX_DURATION_MS }
            val recording = recorder()
            val currentMs = nowMs()
            val results = recording.bannerResults()
            // Entries with future timestamps have a negative age and do not count toward the cap.
            val boundedResults = results.count {
                val age = currentMs - it.timestampMs
                age in 0L..DAY_MS
            }
            if (boundedResults >= DAILY_CAP) return
            val last = results.lastOrNull()
            val lastAge = last?.let { currentMs - it.timestampMs }
            // For example, a TIMEOUT failure 20 minutes after an identical TIMEOUT entry is
            // dropped, but the same failure after a LOADED entry is written.
            if (last != null && lastAge != null && lastAge in 0L..REPEAT_WINDOW_MS &&
                Companion.signature(last) == signature
            ) {
                return
            }
            write(recording, id, durationMs)
        }
    }

    companion object {
        const val DAILY_CAP = 8
        private const val DAY_MS = 86_400_000L
        private const val LOADED = "LOADED"
        const val REPEAT_WINDOW_MS = 3_600_000L

        /**
         * Failures with the same kind, code and message category count as repeats, even when their
         * durations differ.
         */
        private fun signature(failure: AdFailureDetails) =
            "FAILED|${failure.kind}|${failure.code}|${failure.messageCategory}"

        private fun signature(entry: AdDiagnosticEntry): String =
            entry.failure?.let(::signature) ?: LOADED
    }

    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
        }
    }
}
