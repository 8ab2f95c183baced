/*
 * Suspending check on a StudioTheme that ignores the theme and always returns false.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioTheme

internal suspend fun falseForStudioTheme(theme: StudioTheme): Boolean = false
