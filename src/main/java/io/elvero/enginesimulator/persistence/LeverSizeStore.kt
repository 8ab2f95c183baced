/*
 * Saves and restores one LeverSize through a Preferences DataStore as its storageId string under
 * KEY. restore reads only the first snapshot and passes the raw stored value to
 * LeverSize.fromStorage, while remember writes through edit. Both rethrow cancellation so
 * coroutine cancellation still propagates, and turn every other exception into null or false.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import io.elvero.enginesimulator.cockpit.LeverSize

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

class LeverSizeStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val key = stringPreferencesKey(KEY)

    suspend fun restore(): LeverSize? =
        try {
            // Looked up by key name so the raw stored value is handed to fromStorage whatever its type.
            dataStore.data.first().asMap().entries
                .firstOrNull { it.key.name == KEY }
                ?.let { LeverSize.fromStorage(it.value) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A read failure or an exception from fromStorage gives null, the same result as
            // having nothing stored.
            null
        }

    suspend fun remember(size: LeverSize): Boolean =
        try {
            dataStore.edit { preferences ->
                preferences[key] = size.storageId
            }
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            false
        }

    companion object {
        /**
         * KEY is public and is used both to build the typed key and to match the raw entry in
         * restore.
         */
        const val KEY = "engine-simulator-lever-size-v1"
    }
}
