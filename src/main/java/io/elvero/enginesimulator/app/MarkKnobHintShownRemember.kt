package io.elvero.enginesimulator.app

import kotlinx.coroutines.Job

/**
 * Ordered remember: waits for [previous] (if any) to finish, then persists that the knob hint
 * was shown through [AndroidAppModel.rememberKnobHintShown].
 */
internal suspend fun markKnobHintShownRemember(previous: Job?, model: AndroidAppModel) {
    // Waiting on previous stops this save racing an earlier pending write.
    previous?.join()
    model.rememberKnobHintShown()
}
