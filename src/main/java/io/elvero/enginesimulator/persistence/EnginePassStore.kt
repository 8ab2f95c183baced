/*
 * Reads and writes one string under a fixed preferences key in a DataStore, turning storage
 * failures into null or false instead of exceptions.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class EnginePassStore(private val store: DataStore<Preferences>) {
    private val key = stringPreferencesKey(EnginePasses.KEY)

    suspend fun restore(): String? =
        try {
            store.data.first()[key]
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }

    suspend fun remember(raw: String): Boolean =
        try {
            store.edit { preferences -> preferences[key] = raw }
            // True means the edit completed, replacing any earlier string.
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
}
