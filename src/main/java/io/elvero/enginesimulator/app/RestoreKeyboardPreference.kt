/*
 * Binds restore on the given KeyboardPreferenceStore, yielding its nullable String result.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.KeyboardPreferenceStore

internal fun restoreKeyboardPreference(store: KeyboardPreferenceStore): suspend () -> String? =
    store::restore
