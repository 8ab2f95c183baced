package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The mute toggle: [SoundEnabledWrite] wrapped in [NonCancellable], so the update
 * completes even if the calling scope is cancelled.
 */
internal suspend fun changeSoundEnabledInContext(
    previous: Job?,
    model: AndroidAppModel,
    enabled: Boolean,
) {
    // Without NonCancellable, cancelling the caller could stop the update partway, leaving it half
    // applied.
    withContext(NonCancellable) {
        SoundEnabledWrite(previous, model, enabled).invoke(this)
    }
}
