/*
 * Holds up to five named setups and converts them to and from a versioned JSON document. encode
 * writes the library, and restore either parses a stored document or migrates a single legacy
 * setup, checking every field. upserting runs restore on its own encoding, so edited libraries
 * obey the same limits as loaded ones.
 */
package io.elvero.enginesimulator.persistence

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Schema-version-2 collection of at most five independently named setups. */
data class StudioSetupLibrary(
    val version: Int = 2,
    val setups: List<StudioSetupEntry> = emptyList(),
) {
    /**
     * Each setup is encoded by StudioSetup and embedded as a nested JSON element rather than an
     * escaped string, which is the shape restore reads back.
     */
    fun encode(): String = buildJsonObject {
        put("version", version)
        put("setups", buildJsonArray { setups.forEach { entry ->
            add(buildJsonObject { put("id", entry.id); put("setup", Json.parseToJsonElement(entry.setup.encode())) })
        } })
    }.toString()

    fun upserting(entry: StudioSetupEntry, engines: Set<Int>): StudioSetupLibrary {
        // An existing id is replaced in place, keeping list order; a new id is appended at the
        // end.
        val next = if (setups.any { it.id == entry.id }) setups.map { if (it.id == entry.id) entry else it } else setups + entry
        // The round trip through restore enforces the limits, so adding a sixth entry, a malformed
        // id or an oversized result throws IllegalArgumentException.
        return restore(copy(setups = next).encode(), null, engines)
    }
    /**
     * Runs no validation; an id that is not present yields an equal copy.
     */
    fun removing(id: String): StudioSetupLibrary = copy(setups = setups.filterNot { it.id == id })

    companion object {
        const val KEY = "engine-simulator-saved-setups-v2"
        const val MAXIMUM = 5
        // A present current document wins and the legacy one is ignored. Only failures inside the
        // try get the shared message, so a failed legacy decode throws unwrapped.
        fun restore(current: String?, legacy: String?, engines: Set<Int>): StudioSetupLibrary {
            if (current == null) {
                if (legacy == null) return StudioSetupLibrary()
                // A legacy single setup becomes the only entry of the library.
                val migrated = requireNotNull(StudioSetup.decode(legacy, engines))
                return StudioSetupLibrary(setups = listOf(StudioSetupEntry("v1", migrated)))
            }
            return try {
                // The limit of 8192 counts UTF-8 bytes, so multi-byte characters use more of it.
                require(current.toByteArray().size <= 8 * 1024)
                val root = Json.parseToJsonElement(current).jsonObject
                val version = root.getValue("version").jsonPrimitive
                // The version must be a JSON number equal to 2; the string "2" is rejected.
                require(!version.isString && version.intOrNull == 2)
                val array = root.getValue("setups").jsonArray
                require(array.size <= MAXIMUM)
                val ids = mutableSetOf<String>()
                StudioSetupLibrary(2, array.map { item ->
                    val entry = item.jsonObject
                    val id = entry.getValue("id").jsonPrimitive
                    require(id.isString)
                    val wireId = id.content
                    // ids.add returns false on a repeat, so a duplicate id fails the require.
                    require(wireId.matches(Regex("[a-zA-Z0-9_-]{1,80}")) && ids.add(wireId))
                    StudioSetupEntry(wireId, requireNotNull(StudioSetup.decode(entry.getValue("setup").toString(), engines)))
                })
            } catch (error: Exception) {
                throw IllegalArgumentException("Invalid saved setup library", error)
            }
        }
    }
}
