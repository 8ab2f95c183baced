package io.elvero.enginesimulator.app

import java.util.UUID

/** One loaded rewarded-advertisement unit. */
interface RewardedAdUnit {
    /** Install attempt-scoped diagnostics. The default is a no-op. */
    fun configureDiagnostics(attemptId: UUID, recorder: AdDiagnosticRecording) = Unit

    /**
     * Reveals the unit; lifecycle facts arrive through onEvent, not a return value.
     */
    fun show(onEvent: (RewardedAdSdkEvent) -> Unit)

    /** Releases the unit. */
    fun detach()
}
