/*
 * Wraps the studio theme store's remember call as a suspending function that takes a theme and
 * returns the store's Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.StudioThemeStore

internal class RememberStudioTheme(
    private val receiver: StudioThemeStore,
) : suspend (StudioTheme) -> Boolean {
    override suspend fun invoke(theme: StudioTheme): Boolean = receiver.remember(theme)
}
