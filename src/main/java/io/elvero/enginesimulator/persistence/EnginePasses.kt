/*
 * Tracks one-day passes for paid engine ids as expiry times in milliseconds. The constructor
 * parses stored JSON, keeping unexpired passes for paid ids and noting lapsed ones. Callers query
 * active, remaining and returnNotice against their own now, add passes with grant and save with
 * encoded. copy is independent because both fields are only replaced, never mutated.
 */
package io.elvero.enginesimulator.persistence

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.ceil
import kotlin.math.floor

class EnginePasses(
    private val paidIds: Set<String>,
    raw: String? = null,
    nowMs: Double = 0.0,
) {
    var values: Map<String, Double> = emptyMap()
        private set
    private var expiredIds: Set<String> = emptySet()

    init {
        val root = raw?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonObject
        val version = root?.get("version") as? JsonPrimitive
        val passes = root?.get("passes") as? JsonObject
        // Only a numeric version equal to 1 is accepted; a string "1" yields no passes.
        if (version?.isString == false && version.doubleOrNull == 1.0 && passes != null) {
            val pairs = mutableListOf<Pair<String, Double>>()
            for ((id, element) in passes) {
                // Expiries stored as strings, nulls or non-primitives become null and are dropped.
                val expiry = (element as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
                // Stored expiries are capped to one pass duration from now; past ones are remembered as expired.
                val retained =
                    if (id in paidIds && expiry != null && expiry.isFinite()) {
                        if (expiry > nowMs) {
                            // With nowMs 1000, a stored expiry of 1e12 is cut to 86,401,000.
                            id to minOf(expiry, nowMs + DURATION_MS)
                        } else {
                            expiredIds = expiredIds + id
                            null
                        }
                    } else {
                        null
                    }
                if (retained != null) {
                    pairs += retained
                }
            }
            values = pairs.toMap()
        }
    }

    fun copy(): EnginePasses =
        EnginePasses(paidIds).also {
            it.values = values
            it.expiredIds = expiredIds
        }

    /**
     * A missing id compares as negative infinity, so it is never active.
     */
    fun active(id: String, nowMs: Double): Boolean = (values[id] ?: Double.NEGATIVE_INFINITY) > nowMs

    fun returnNotice(id: String, nowMs: Double): EngineReturnNotice? =
        if (id in paidIds && !active(id, nowMs)) {
            // Lapsed passes give EXPIRED; a paid id never granted gives UNAVAILABLE.
            if (id in expiredIds || values[id]?.let { it <= nowMs } == true) {
                EngineReturnNotice.EXPIRED
            } else {
                EngineReturnNotice.UNAVAILABLE
            }
        } else {
            null
        }

    /**
     * A grant replaces any existing expiry with now plus one day and clears the expired flag.
     */
    fun grant(id: String, nowMs: Double) {
        if (id in paidIds && nowMs.isFinite()) {
            values = values + (id to nowMs + DURATION_MS)
            expiredIds = expiredIds - id
        }
    }

    fun remaining(id: String, nowMs: Double): Remaining? {
        val remainingMs = (values[id] ?: return null) - nowMs
        if (remainingMs <= 0) return null
        // 90 minutes left gives Remaining(true, 1); 30 seconds rounds up to one minute; 59 min 59
        // s rounds to 60 and is clamped to 59.
        val hours = floor(remainingMs / (60 * 60 * 1_000))
        return if (hours >= 1) {
            Remaining(true, hours.toInt())
        } else {
            Remaining(false, ceil(remainingMs / (60 * 1_000)).toInt().coerceIn(1, 59))
        }
    }

    /**
     * expiredIds is not written, so an id dropped as lapsed at load reads as UNAVAILABLE after a
     * save and reload.
     */
    fun encoded(): String =
        JsonObject(
            mapOf(
                "version" to JsonPrimitive(1),
                "passes" to JsonObject(values.mapValues { (_, value) -> JsonPrimitive(value) }),
            ),
        ).toString()

    /**
     * hours true means amount is whole hours; false means minutes.
     */
    data class Remaining(val hours: Boolean, val amount: Int)

    companion object {
        const val KEY = "engine-simulator-engine-passes-v1"
        const val DURATION_MS = 24.0 * 60 * 60 * 1_000
    }
}
