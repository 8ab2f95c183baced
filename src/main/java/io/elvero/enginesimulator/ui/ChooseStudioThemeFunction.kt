/*
 * Callback object that forwards a chosen studio theme to the app model wherever a (StudioTheme) ->
 * Unit is expected.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.persistence.StudioTheme

internal class ChooseStudioThemeFunction(private val app: AndroidAppModel) : (StudioTheme) -> Unit {
    override fun invoke(theme: StudioTheme) {
        app.chooseStudioTheme(theme)
    }
}
