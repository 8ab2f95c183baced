package io.elvero.enginesimulator.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AndroidAppModelChangeSoundEnabled1_1(
    private val previous: Job?,
    private val model: AndroidAppModel,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Waits for the previous write so quick toggles are stored in order.
        previous?.join()
        model.rememberSound(enabled)
    }
}
