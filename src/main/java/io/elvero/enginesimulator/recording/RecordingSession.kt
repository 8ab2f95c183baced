/*
 * Holds the recording lifecycle as an immutable id and phase. Each transition returns a copy, or
 * null when the phase or the passed id does not match. request increments the id, so calls
 * carrying an older id are rejected.
 */
package io.elvero.enginesimulator.recording

data class RecordingSession(
    val id: Long = 0,
    val phase: RecordingPhase = RecordingPhase.IDLE,
) {
    fun request(): RecordingSession? = takeIf { phase == RecordingPhase.IDLE }?.copy(
        id = id + 1,
        phase = RecordingPhase.REQUESTING,
    )
    fun granted(request: Long) = transition(request, RecordingPhase.REQUESTING, RecordingPhase.STARTING)
    fun started(request: Long) = transition(request, RecordingPhase.STARTING, RecordingPhase.RECORDING)
    /**
     * Unlike the other steps, finishing is accepted from either STARTING or RECORDING.
     */
    fun finish(request: Long) = takeIf {
        id == request && phase in setOf(RecordingPhase.STARTING, RecordingPhase.RECORDING)
    }?.copy(phase = RecordingPhase.FINISHING)
    fun complete(request: Long) = transition(request, RecordingPhase.FINISHING, RecordingPhase.IDLE)
    fun cancel(request: Long) = transition(request, RecordingPhase.REQUESTING, RecordingPhase.IDLE)
    private fun transition(request: Long, from: RecordingPhase, to: RecordingPhase) =
        takeIf { id == request && phase == from }?.copy(phase = to)
}
