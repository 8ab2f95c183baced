/*
 * Saves the passes string, then a reward confirmation for the given engine, and logs a diagnostic
 * event for each outcome under the attempt's diagnostic id. A failed pass save does not stop the
 * engine confirmation from running.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.EngineDescriptor
import io.elvero.enginesimulator.persistence.EngineConfirmation
import io.elvero.enginesimulator.persistence.LastConfirmedEngine

internal suspend fun AndroidAppModel.persistGrantedEnginePasses(
    savedPasses: String,
    attempt: AndroidAppModel.ActiveRewardAttempt,
    engine: EngineDescriptor,
) {
    // An exception from rememberPasses counts as a failed save rather than ending the function.
    val passesPersisted = try {
        rememberPasses(savedPasses)
    } catch (e: Exception) {
        false
    }
    diagnostics.recordSafely(
        if (passesPersisted) AdDiagnosticEvent.PASS_PERSISTED else AdDiagnosticEvent.PASS_PERSIST_FAILED,
        attempt.diagnosticId,
    )
    val engineConfirmationPersisted =
        rememberConfirmed(LastConfirmedEngine(engine.key, EngineConfirmation.REWARD))
    if (engineConfirmationPersisted) {
        // A successful engine save also emits a QA trace event alongside the diagnostic.
        traceAdEvent(AdQaTrace.Event.ENGINE_PERSISTED)
        diagnostics.recordSafely(
            AdDiagnosticEvent.ENGINE_PERSISTED,
            attempt.diagnosticId,
        )
    } else {
        traceAdEvent(AdQaTrace.Event.ENGINE_PERSIST_FAILED)
        diagnostics.recordSafely(
            AdDiagnosticEvent.ENGINE_PERSIST_FAILED,
            attempt.diagnosticId,
        )
    }
}
