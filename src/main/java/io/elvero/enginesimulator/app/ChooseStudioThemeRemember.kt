package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme
import kotlinx.coroutines.Job

/**
 * Ordered remember: waits for [previous] (if any) to finish, then persists the theme through
 * [AndroidAppModel.rememberStudioTheme].
 */
internal suspend fun chooseStudioThemeRemember(
    previous: Job?,
    model: AndroidAppModel,
    theme: StudioTheme,
) {
    // A null previous skips waiting; joining first keeps theme writes in call order.
    previous?.join()
    model.rememberStudioTheme(theme)
}
