/*
 * Converts LastConfirmedEngine records to and from a versioned JSON string, accepting only ids
 * from the configured set. Both directions go through isValid, so a record that encode refuses is
 * also one that decode rejects. Malformed input decodes to null instead of throwing.
 */
package io.elvero.enginesimulator.persistence

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

public class LastConfirmedEngineCodec(
    validEngineIds: Set<String>,
    private val defaultEngineId: String,
) {
    private val validEngineIds = validEngineIds.toSet()

    init {
        require(defaultEngineId in this.validEngineIds)
    }

    public fun defaultRecord(): LastConfirmedEngine = LastConfirmedEngine(
        engineId = defaultEngineId,
        confirmation = EngineConfirmation.DEFAULT,
    )

    public fun decode(raw: String?): LastConfirmedEngine? {
        if (raw == null) return null
        val root = runCatching { Json.parseToJsonElement(raw) }.getOrNull() as? JsonObject
            ?: return null
        val version = root["version"] as? JsonPrimitive ?: return null
        // Requires the number 1: a version of 1.0 passes, while the string "1" or the number 2
        // returns null.
        if (version.isString || version.doubleOrNull != 1.0) return null
        val engineId = (root["engineId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return null
        val confirmation = when ((root["confirmation"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
            EngineConfirmation.DEFAULT.wireValue -> EngineConfirmation.DEFAULT
            EngineConfirmation.REWARD.wireValue -> EngineConfirmation.REWARD
            else -> return null
        }
        return LastConfirmedEngine(engineId, confirmation).takeIf(::isValid)
    }

    public fun encode(record: LastConfirmedEngine): String? {
        if (!isValid(record)) return null
        // JsonPrimitive renders the id as a quoted, escaped JSON string.
        return """{"version":1,"engineId":${JsonPrimitive(record.engineId)},"confirmation":"${record.confirmation.wireValue}"}"""
    }

    /**
     * The default engine must carry DEFAULT and every other valid id must carry REWARD; for
     * example, the default id paired with REWARD fails.
     */
    private fun isValid(record: LastConfirmedEngine): Boolean = record.engineId in validEngineIds &&
        record.confirmation == if (record.engineId == defaultEngineId) {
            EngineConfirmation.DEFAULT
        } else {
            EngineConfirmation.REWARD
        }
}
