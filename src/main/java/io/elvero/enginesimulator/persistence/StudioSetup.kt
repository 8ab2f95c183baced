/*
 * Stores a saved studio setup as a flat JSON object and reads one back. encode writes the seven
 * fields with kotlinx.serialization, and decode parses with the same library. decode requires each
 * field with its JSON type, then checks the version, the ids against fixed ranges or the caller's
 * engine set, and the name length. It returns a copy with the name trimmed, and every failure,
 * thrown or checked, becomes null.
 */
package io.elvero.enginesimulator.persistence

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class StudioSetup(
    // Schema version; decode accepts only 1.
    val version: Int = 1,
    val name: String,
    val engineId: Int,
    val transmissionId: Int,
    val exhaustId: Int,
    val soundTuneId: Int,
    val popSoundOn: Boolean,
) {
    fun encode(): String = buildJsonObject {
        put("version", version)
        put("name", name)
        put("engineId", engineId)
        put("transmissionId", transmissionId)
        put("exhaustId", exhaustId)
        put("soundTuneId", soundTuneId)
        put("popSoundOn", popSoundOn)
    }.toString()

    companion object {
        const val KEY: String = "engine-simulator-saved-setup-v1"

        // Returns null unless every field is present with its JSON type and in range.
        fun decode(text: String?, engines: Set<Int>): StudioSetup? {
            // Size is counted in UTF-8 bytes, so the 4096 cap can allow fewer than 4096
            // characters.
            if (text == null || text.toByteArray().size > 4096) return null
            return try {
                // A non-object root, a missing key or a non-primitive field throws and is caught
                // below as null; keys beyond the seven are ignored.
                val fields = Json.parseToJsonElement(text).jsonObject
                // Non-string primitive; quoted numbers and booleans are refused.
                fun field(key: String): kotlinx.serialization.json.JsonPrimitive {
                    val primitive = fields.getValue(key).jsonPrimitive
                    require(!primitive.isString)
                    return primitive
                }
                val card = StudioSetup(
                    version = requireNotNull(field("version").intOrNull),
                    name = fields.getValue("name").jsonPrimitive.let {
                        // A JSON null or a number for name fails here; only a quoted string is
                        // taken.
                        require(it.isString)
                        it.content
                    },
                    engineId = requireNotNull(field("engineId").intOrNull),
                    transmissionId = requireNotNull(field("transmissionId").intOrNull),
                    exhaustId = requireNotNull(field("exhaustId").intOrNull),
                    soundTuneId = requireNotNull(field("soundTuneId").intOrNull),
                    popSoundOn = requireNotNull(field("popSoundOn").booleanOrNull),
                )
                if (card.version != 1) return null
                if (card.engineId !in engines || card.transmissionId !in 0..3) return null
                if (card.exhaustId !in 0..2 || card.soundTuneId !in 0..2) return null
                if (card.name.isBlank()) return null
                val trimmed = card.name.trim()
                // Counted in code points after trimming, so a 30-character name with spaces around
                // it passes, and a surrogate-pair character counts once.
                if (trimmed.codePointCount(0, trimmed.length) > 30) return null
                card.copy(name = trimmed)
            } catch (e: Exception) {
                null
            }
        }
    }
}
