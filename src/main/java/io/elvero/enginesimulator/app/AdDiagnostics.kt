package io.elvero.enginesimulator.app

import java.util.UUID

/** True when the event is the outcome of a banner load, success or failure. */
fun AdDiagnosticEntry.isBannerResult(): Boolean =
    event == AdDiagnosticEvent.BANNER_LOADED ||
        failure?.stage == AdFailureStage.BANNER_LOAD

/** Records best-effort diagnostics; a failure while recording never escapes. */
fun AdDiagnosticRecording.recordSafely(
    event: AdDiagnosticEvent,
    attemptId: UUID,
) {
    // Catches Exception but not Error, so an OutOfMemoryError thrown by a collector still
    // propagates to the caller.
    try {
        record(event, attemptId)
    } catch (e: Exception) {
    }
}

/** Records structured SDK context without letting diagnostics fail an ad action. */
fun AdDiagnosticRecording.recordFailureSafely(
    attemptId: UUID,
    failure: AdFailureDetails,
) {
    // Same rule as recordSafely: any Exception, including one from an override, is swallowed
    // silently.
    try {
        recordFailure(attemptId, failure)
    } catch (e: Exception) {
    }
}

/** Correlates diagnostics without letting a collector failure affect the ad flow. */
fun AdDiagnosticRecording.linkSafely(attemptId: UUID, operationId: UUID) {
    try {
        link(attemptId, operationId)
    } catch (e: Exception) {
    }
}

/** Records a load start without letting diagnostics affect the ad action. */
fun AdDiagnosticRecording.recordLoadStartedSafely(
    operationId: UUID,
    trigger: AdLoadTrigger,
) {
    try {
        recordLoadStarted(operationId, trigger)
    } catch (e: Exception) {
    }
}

/** Records a successful load without affecting the presented ad. */
fun AdDiagnosticRecording.recordLoadSucceededSafely(operationId: UUID) {
    try {
        recordLoadSucceeded(operationId)
    } catch (e: Exception) {
    }
}
