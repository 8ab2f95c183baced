package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun persistDrive(previous: Job?, write: suspend () -> Boolean) {
    // Waits for the earlier write so writes stay in order, and finishes even if the caller is cancelled.
    withContext(NonCancellable) {
        // The Boolean from write is dropped, so a failed save is never reported to the caller.
        previous?.join()
        write()
    }
}
