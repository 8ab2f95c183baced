/*
 * Loads and saves the last confirmed engine through preferences DataStore, using the codec in both
 * directions. restore never fails: a missing, undecodable or unreadable value yields the codec's
 * default record, while cancellation is still rethrown.
 */
package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

public class LastConfirmedEngineStore(
    private val dataStore: DataStore<Preferences>,
    private val codec: LastConfirmedEngineCodec,
) {
    public suspend fun restore(): LastConfirmedEngine = try {
        codec.decode(dataStore.data.first()[lastConfirmedEngineKey]) ?: codec.defaultRecord()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        codec.defaultRecord()
    }

    public suspend fun remember(record: LastConfirmedEngine): Boolean {
        // A record the codec refuses returns false before any write is attempted.
        val encoded = codec.encode(record) ?: return false
        return try {
            dataStore.edit { preferences -> preferences[lastConfirmedEngineKey] = encoded }
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            false
        }
    }
}
