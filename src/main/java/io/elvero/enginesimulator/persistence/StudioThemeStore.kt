/*
 * Stores the selected studio theme as its id string in a Preferences DataStore and reads it back.
 * Both suspend calls rethrow cancellation so coroutine cancellation still propagates, and turn any
 * other failure into a neutral result: null from restore, false from remember.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class StudioThemeStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val key = stringPreferencesKey(KEY)

    suspend fun restore(): StudioTheme? =
        try {
            // Reads one snapshot and matches entries by key name. A missing entry gives null;
            // otherwise StudioTheme.fromId decides the result.
            dataStore.data.first().asMap().entries
                .firstOrNull { (entryKey, _) -> entryKey.name == KEY }
                ?.let { (_, value) -> StudioTheme.fromId(value) }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            null
        }

    suspend fun remember(theme: StudioTheme): Boolean =
        try {
            // Only the theme's id is written, and true follows once the edit completes.
            dataStore.edit { preferences -> preferences[key] = theme.id }
            true
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            false
        }

    companion object {
        /**
         * Both restore and the key field use this name.
         */
        const val KEY: String = "engine-simulator-studio-theme-v1"
    }
}
