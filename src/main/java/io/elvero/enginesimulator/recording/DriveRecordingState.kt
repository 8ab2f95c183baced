/*
 * Compose snapshot state for drive recording, so readers recompose on change; request opens a new
 * session and fail drops it back to idle with an error.
 */
package io.elvero.enginesimulator.recording

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

object DriveRecordingState {
    var session by mutableStateOf(RecordingSession())
    var elapsed by mutableStateOf(0)
    var clip: File? by mutableStateOf(null)
    var processingProgress by mutableStateOf(0)
    var error by mutableStateOf<Int?>(null)
    var stop: (() -> Unit)? = null
    fun request(): Long? = session.request()?.also { session = it; error = null; elapsed = 0 }?.id
    /**
     * Failures carrying an id other than the current session's are ignored.
     */
    fun fail(id: Long, message: Int) {
        if (session.id == id) {
            session = session.copy(phase = RecordingPhase.IDLE)
            error = message
            stop = null
        }
    }
}
