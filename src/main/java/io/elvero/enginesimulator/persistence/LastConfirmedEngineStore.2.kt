/*
 * Declares one Preferences DataStore on Context, created once by the preferencesDataStore delegate
 * for the named file, plus an internal string key used against it.
 */
package io.elvero.enginesimulator.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

val Context.lastConfirmedEngineDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "engine-simulator-preferences",
)

internal val lastConfirmedEngineKey = stringPreferencesKey("engine-simulator-last-confirmed-engine-v1")
