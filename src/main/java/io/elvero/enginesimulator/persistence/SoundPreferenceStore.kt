/*
 * Saves and restores a sound on/off flag in a Preferences DataStore under a boolean key, and
 * treats an unset key as enabled. restore reads the first snapshot and remember writes through
 * edit. Both rethrow cancellation and turn any other failure into a fallback result.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

class SoundPreferenceStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val key = booleanPreferencesKey("engine-simulator-sound-enabled-v1")

    suspend fun restore(): Boolean =
        try {
            dataStore.data.first()[key] ?: true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A failed read also reports enabled, so sound stays on when storage cannot be read.
            true
        }

    suspend fun remember(enabled: Boolean): Boolean =
        try {
            dataStore.edit { preferences ->
                preferences[key] = enabled
            }
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // false tells the caller that writing the flag failed.
            false
        }
}
