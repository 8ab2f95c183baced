/*
 * Reads the stored studio theme from its store, and a null result reaches the caller unchanged.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.StudioThemeStore

internal class RestoreStudioTheme(
    private val receiver: StudioThemeStore,
) : suspend () -> StudioTheme? {
    override suspend fun invoke(): StudioTheme? = receiver.restore()
}
