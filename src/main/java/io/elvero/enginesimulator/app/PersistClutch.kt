package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun persistClutch(previous: Job?, write: suspend () -> Boolean) {
    // Waits for the earlier write so writes stay in order, and finishes even if the caller is cancelled.
    withContext(NonCancellable) {
        // join returns normally even if the earlier job failed, so this write still runs.
        previous?.join()
        write()
    }
}
