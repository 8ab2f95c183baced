/*
 * Reads and writes saved setup JSON in a Preferences DataStore. The current document and the
 * legacy one live under separate keys.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class StudioSetupStore(private val dataStore: DataStore<Preferences>) {
    private val key = stringPreferencesKey("engine-simulator-saved-setups-v2")
    private val legacyKey = stringPreferencesKey("engine-simulator-saved-setup-v1")
    suspend fun restore(): StudioSetupDocuments = dataStore.data.first().let { StudioSetupDocuments(it[key], it[legacyKey]) }
    /**
     * The transform sees both stored strings inside the edit transaction. Its result replaces the
     * current value, and the legacy value is left untouched.
     */
    suspend fun update(transform: (StudioSetupDocuments) -> String): String {
        val encoded = requireNotNull(
            dataStore.edit {
                it[key] = transform(StudioSetupDocuments(it[key], it[legacyKey]))
            }[key]
        )
        // Re-read the store to confirm the write landed.
        check(dataStore.data.first()[key] == encoded) { "Saved setup write was not confirmed" }
        return encoded
    }
}
