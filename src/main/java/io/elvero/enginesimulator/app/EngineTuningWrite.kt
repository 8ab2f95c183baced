package io.elvero.enginesimulator.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class EngineTuningWrite(
    private val previous: Job?,
    private val model: AndroidAppModel,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Finish the write even if the calling scope is cancelled, after any earlier write.
        withContext(NonCancellable) {
            // Joining first keeps the writes in launch order, so an older tuning text cannot
            // overwrite a newer one.
            previous?.join()
            model.rememberEngineTunings(text)
        }
    }
}
