/*
 * Keeps one clutch mode integer in a preferences DataStore as a string under a fixed key; remember
 * writes it, and restore reads it back from the first snapshot.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Stores only the clutch mode preference. Stored values other than "direct" restore as auto;
 * storage failures restore as null and make remember report false.
 */
class ClutchModeStore(private val dataStore: DataStore<Preferences>) {
    private val key = stringPreferencesKey(KEY)

    /**
     * Matches entries by key name rather than by typed key, so a missing entry returns null just
     * like a failure, and any value other than exactly "direct", such as "Direct", restores as
     * AUTO.
     */
    suspend fun restore(): Int? = try {
        dataStore.data.first().asMap()
            .entries
            .firstOrNull { it.key.name == KEY }
            ?.let { entry ->
                if (entry.value == "direct") DIRECT else AUTO
            }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a null result.
        throw e
    } catch (e: Exception) {
        null
    }

    suspend fun remember(mode: Int): Boolean {
        // Out-of-range modes such as 2 return false without writing anything.
        if (mode != AUTO && mode != DIRECT) return false
        return try {
            dataStore.edit { preferences -> preferences[key] = if (mode == DIRECT) "direct" else "auto" }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        const val KEY = "engine-simulator-clutch-mode-v1"
        const val AUTO = 0
        const val DIRECT = 1
    }
}
