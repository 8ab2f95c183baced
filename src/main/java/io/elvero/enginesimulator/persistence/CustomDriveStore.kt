package io.elvero.enginesimulator.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.ValveLevel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Durable memory of the operator's personally tuned drive, stored as four axis codes.
 *
 * A failed read is indistinguishable from a missing one and simply yields
 * [CustomDriveRestore.Missing]; a failed write is reported to the caller as `false`.
 */
class CustomDriveStore(
    private val dataStore: DataStore<Preferences>,
) {
    private val customKey: Preferences.Key<String> = stringPreferencesKey(CUSTOM_KEY)
    private val introKey: Preferences.Key<Boolean> = booleanPreferencesKey(INTRO_KEY)

    suspend fun restore(): CustomDriveRestore =
        try {
            // Looked up by name so a value stored under another type reads as broken.
            val entry = dataStore.data.first().asMap().entries.firstOrNull { it.key.name == CUSTOM_KEY }
            if (entry == null) {
                CustomDriveRestore.Missing
            } else {
                val stored = entry.value as? String
                // A string that fails to decode yields Broken, not Missing, so callers can tell a
                // corrupt value from an absent one.
                stored?.let { decode(it) }?.let { CustomDriveRestore.Saved(it) } ?: CustomDriveRestore.Broken
            }
        } catch (error: CancellationException) {
            // Rethrown so that the broad catch below does not swallow coroutine cancellation.
            throw error
        } catch (error: Exception) {
            CustomDriveRestore.Missing
        }

    suspend fun remember(axes: DriveAxes): Boolean =
        try {
            // Any exception from the edit, such as an I/O error, becomes false for the caller.
            dataStore.edit { preferences -> preferences[customKey] = encode(axes) }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    /**
     * Whether the intro has been marked as seen. A missing key or an unreadable file yields
     * `false`; only [rememberIntroSeen] sets it.
     */
    suspend fun restoreIntroSeen(): Boolean =
        try {
            dataStore.data.first()[introKey] == true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    suspend fun rememberIntroSeen(): Boolean =
        try {
            dataStore.edit { preferences -> preferences[introKey] = true }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    companion object {
        /**
         * Renaming either key orphans values already saved under the old name.
         */
        const val CUSTOM_KEY = "engine-simulator-custom-drive-v1"
        const val INTRO_KEY = "engine-simulator-custom-drive-intro-seen-v1"

        /**
         * Always writes all four axes, so a value saved here never relies on the brake default in
         * decode.
         */
        fun encode(axes: DriveAxes): String =
            buildString {
                append("{\"throttle\":\"")
                append(axes.throttle.storageId)
                append("\",\"shift\":\"")
                append(axes.shift.storageId)
                append("\",\"valve\":\"")
                append(axes.valve.storageId)
                append("\",\"brake\":\"")
                append(axes.brake.storageId)
                append("\"}")
            }

        /**
         * Every value must parse: a single mistyped code invalidates the whole memory rather
         * than carrying one forward.
         *
         * The brake axis is the exception: when it is absent it loads as [DriveLevel.COMFORT].
         * A present but invalid brake value still fails. Every other axis stays mandatory.
         */
        fun decode(text: String): DriveAxes? {
            // Malformed JSON, or a top-level array or primitive, returns null instead of throwing.
            val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null

            val throttle = DriveLevel.fromStorage(root.decodeString("throttle") ?: return null) ?: return null
            val shift = DriveLevel.fromStorage(root.decodeString("shift") ?: return null) ?: return null
            val valve = ValveLevel.fromStorage(root.decodeString("valve") ?: return null) ?: return null
            val brake =
                if ("brake" !in root) {
                    DriveLevel.COMFORT
                } else {
                    DriveLevel.fromStorage(root.decodeString("brake") ?: return null) ?: return null
                }
            return DriveAxes(throttle = throttle, shift = shift, valve = valve, brake = brake)
        }

        /**
         * Only JSON strings count. A number, boolean, null or nested value reads as absent, which
         * makes decode return null.
         */
        private fun JsonObject.decodeString(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
