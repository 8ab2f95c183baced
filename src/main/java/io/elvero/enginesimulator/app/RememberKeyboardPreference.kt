/*
 * Bound reference that forwards each String to remember on the given KeyboardPreferenceStore.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.KeyboardPreferenceStore

internal fun rememberKeyboardPreference(store: KeyboardPreferenceStore): suspend (String) -> Boolean =
    store::remember
