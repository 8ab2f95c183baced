/*
 * Reads and writes one encoded keyboard-bindings string under a single preferences key.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class KeyboardPreferenceStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val key = stringPreferencesKey(PREFERENCE_KEY)

    /**
     * Returns null when nothing is stored. Read failures reach the caller, because this method
     * catches nothing.
     */
    suspend fun restore(): String? = dataStore.data.first()[key]

    suspend fun remember(encoded: String): Boolean {
        dataStore.edit { values -> values[key] = encoded }
        // Only a completed edit reaches here, since a failing edit throws instead of returning
        // false.
        return true
    }

    private companion object {
        const val PREFERENCE_KEY = "engine-simulator-keyboard-bindings-v1"
    }
}
