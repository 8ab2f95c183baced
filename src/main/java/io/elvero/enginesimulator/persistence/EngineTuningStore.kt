/*
 * Stores one engine-tuning text under a single preferences key. Read failures become null and
 * write failures become false, while coroutine cancellation is passed on to the caller.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class EngineTuningStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val key = stringPreferencesKey(PREFERENCE_KEY)

    suspend fun restore(): String? = try {
        dataStore.data.first()[key]
    } catch (failure: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled caller stops instead
        // of getting a null that looks like an empty store.
        throw failure
    } catch (_: Exception) {
        null
    }

    suspend fun remember(text: String): Boolean = try {
        // edit suspends until the new value is committed, so true means the write finished.
        dataStore.edit { values -> values[key] = text }
        true
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        false
    }

    private companion object {
        const val PREFERENCE_KEY = "engine-simulator-engine-tuning-v1"
    }
}
