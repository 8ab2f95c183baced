package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun persistLever(previous: Job?, write: suspend () -> Boolean) {
    // Waits for the earlier write so writes stay in order, and finishes even if the caller is cancelled.
    withContext(NonCancellable) {
        // With no earlier job this writes at once; a failed earlier job does not block it.
        previous?.join()
        write()
    }
}
