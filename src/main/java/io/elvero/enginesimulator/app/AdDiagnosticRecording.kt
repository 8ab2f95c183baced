package io.elvero.enginesimulator.app

import java.util.UUID

/** The operations a screen needs to record diagnostics. */
fun interface AdDiagnosticRecording {
    /**
     * The only abstract member; the defaults below forward to it and discard the failure details,
     * trigger and duration.
     */
    fun record(event: AdDiagnosticEvent, attemptId: UUID)

    /**
     * Records only the event and attempt id; `failure` is ignored unless an implementation
     * overrides this.
     */
    fun recordFailure(attemptId: UUID, failure: AdFailureDetails) =
        record(AdDiagnosticEvent.SDK_FAILED, attemptId)

    /** Records the start of a load for a caller-owned operation identity. */
    fun recordLoadStarted(operationId: UUID, trigger: AdLoadTrigger) =
        record(AdDiagnosticEvent.LOAD_STARTED, operationId)

    /** Records success for a caller-owned operation identity. */
    fun recordLoadSucceeded(operationId: UUID) =
        record(AdDiagnosticEvent.LOAD_SUCCEEDED, operationId)

    /** Records a banner load the SDK only reports after completion. */
    fun recordBannerLoaded(operationId: UUID, durationMs: Long?) =
        record(AdDiagnosticEvent.BANNER_LOADED, operationId)

    /** The recorded banner load outcomes; empty by default. */
    fun bannerResults(): List<AdDiagnosticEntry> = emptyList()

    /** Correlates an SDK-reported failure with the operation that started it. */
    fun link(attemptId: UUID, operationId: UUID) = Unit

    companion object {
        /** Discards everything. */
        val NONE: AdDiagnosticRecording = AdDiagnosticRecording { _, _ -> }
    }
}
