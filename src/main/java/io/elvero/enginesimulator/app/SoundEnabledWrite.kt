/*
 * Saves the sound setting through the model once any earlier write job has finished.
 */
package io.elvero.enginesimulator.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SoundEnabledWrite(
    private val previous: Job?,
    private val model: AndroidAppModel,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Joining first keeps saves in call order, and a null previous skips the wait.
        previous?.join()
        model.rememberSound(enabled)
    }
}
