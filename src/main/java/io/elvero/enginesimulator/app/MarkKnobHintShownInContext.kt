package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The knob-hint dismissal: [markKnobHintShownRemember] wrapped in [NonCancellable], so the
 * save completes even if the calling scope is cancelled.
 */
internal suspend fun markKnobHintShownInContext(previous: Job?, model: AndroidAppModel) =
    withContext(NonCancellable) {
        // Both the wait for previous and the save finish after the caller is cancelled.
        markKnobHintShownRemember(previous, model)
    }
