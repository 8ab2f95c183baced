/*
 * Persists one boolean flag in preferences DataStore: remember sets it to true and restore reports
 * whether it is true. Storage failures become false in both methods, but coroutine cancellation is
 * rethrown.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

public class KnobHintStore(private val dataStore: DataStore<Preferences>) {
    private val key = booleanPreferencesKey(KEY)

    public suspend fun restore(): Boolean = try {
        // Matches by key name only, so an entry under KEY holding anything other than true reads
        // as false.
        dataStore.data.first().asMap().entries
            .firstOrNull { (preferenceKey, _) -> preferenceKey.name == KEY }
            ?.value == true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }

    public suspend fun remember(): Boolean = try {
        dataStore.edit { preferences -> preferences[key] = true }
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }

    public companion object {
        public const val KEY: String = "engine-simulator-knob-hint-shown-v1"
    }
}
