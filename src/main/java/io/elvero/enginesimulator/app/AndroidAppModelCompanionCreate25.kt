package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.StudioThemeStore

internal class AndroidAppModelCompanionCreate25(
    private val receiver: StudioThemeStore,
) : suspend (StudioTheme) -> Boolean {
    /**
     * Hands the theme to the store; the Boolean comes straight back.
     */
    override suspend fun invoke(p1: StudioTheme): Boolean = receiver.remember(p1)
}
