/*
 * Scrubs a Sentry event by round-tripping it through JSON. The event is serialized with the Sentry
 * serializer and parsed into plain maps, lists and scalars. These pass through the policy filter
 * along with the throwable's message, and the result is rebuilt as JSON and deserialized back into
 * an event. A non-object root, a null from the policy or any exception along the way yields null
 * instead of an event.
 */
package io.elvero.enginesimulator.app

import io.sentry.ISerializer
import io.sentry.SentryEvent
import java.io.StringReader
import java.io.StringWriter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal class SentryEventScrubber(
    private val serializer: ISerializer,
    private val policy: DiagnosticEventPolicy = DiagnosticEventPolicy(),
) {
    fun scrub(event: SentryEvent): SentryEvent? = try {
        sanitized(event)?.let { scrubbedEvent ->
            serializer.deserialize(StringReader(scrubbedEvent), SentryEvent::class.java)
        }
    } catch (_: Throwable) {
        null
    }

    fun sanitized(event: SentryEvent): String? = try {
        val writer = StringWriter()
        serializer.serialize(event, writer)
        // A root that isn't a JSON object returns null from inside the try, so no event is
        // produced.
        val root = Json.parseToJsonElement(writer.toString()) as? JsonObject ?: return null
        val rootMap = root.mapValues { (_, value) -> value.toAnyOrNull() }
        val scrubbed = policy.filter(rootMap, event.throwable?.message) ?: return null
        scrubbed.toJsonElement().toString()
    } catch (_: Throwable) {
        null
    }

    private fun JsonElement.toAnyOrNull(): Any? = when (this) {
        is JsonObject -> mapValues { (_, value) -> value.toAnyOrNull() }
        is JsonArray -> map { it.toAnyOrNull() }
        // JsonNull is itself a JsonPrimitive, so it must be matched before the primitive branch
        // below.
        JsonNull -> null
        is JsonPrimitive -> when {
            isString -> content
            booleanOrNull != null -> booleanOrNull
            // Longs are tried before doubles, so 42 stays a whole Long while 4.5 fails longOrNull
            // and becomes a Double.
            longOrNull != null -> longOrNull
            doubleOrNull != null -> doubleOrNull
            else -> content
        }
    }

    private fun Any?.toJsonElement(): JsonElement = when (this) {
        null -> JsonNull
        is Map<*, *> -> JsonObject(
            buildMap {
                for ((key, value) in this@toJsonElement) {
                    // A non-string key throws here; sanitized catches it and returns null.
                    require(key is String)
                    put(key, value.toJsonElement())
                }
            },
        )
        is List<*> -> JsonArray(map { it.toJsonElement() })
        is String -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> error("Unexpected serialized event field")
    }
}
