package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Choosing a studio theme: [chooseStudioThemeRemember] wrapped in [NonCancellable], so the
 * save completes even if the calling scope is cancelled.
 */
internal suspend fun chooseStudioThemeInContext(
    previous: Job?,
    model: AndroidAppModel,
    theme: StudioTheme,
) = withContext(NonCancellable) {
    // The join on previous runs uncancellable too, so a cancelled caller still waits before
    // saving.
    chooseStudioThemeRemember(previous, model, theme)
}
