/*
 * One diagnostic record for an ad attempt, tying an event to timing, build details and optional
 * failure, trigger and duration data.
 */
package io.elvero.enginesimulator.app

import java.util.UUID

data class AdDiagnosticEntry(
    val attemptId: UUID,
    val event: AdDiagnosticEvent,
    val timestampMs: Long,
    val elapsedMs: Long,
    val appVersion: String,
    val build: String,
    val failure: AdFailureDetails? = null,
    val relatedId: UUID? = null,
    val trigger: AdLoadTrigger? = null,
    val durationMs: Long? = null,
)
