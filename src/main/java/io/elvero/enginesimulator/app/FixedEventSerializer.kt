/*
 * Wraps a Sentry ISerializer and forwards every member to it except the Writer-based serialize,
 * which checks the entity type. The replacement string is fixed when the serializer is constructed
 * and never changes.
 */
package io.elvero.enginesimulator.app

import io.sentry.ISerializer
import io.sentry.JsonDeserializer
import io.sentry.SentryEnvelope
import io.sentry.SentryEvent
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer

// Writes the fixed safe JSON in place of every event; everything else goes to the delegate.
internal class FixedEventSerializer(
    private val delegate: ISerializer,
    private val safeEventJson: String,
) : ISerializer {
    override fun serialize(map: Map<String, Any>): String = delegate.serialize(map)

    /**
     * Any SentryEvent has its real fields discarded and receives the same string, flushed
     * immediately; every other entity type goes to the delegate.
     */
    override fun <T : Any> serialize(entity: T, writer: Writer) {
        if (entity is SentryEvent) {
            writer.write(safeEventJson)
            writer.flush()
        } else {
            delegate.serialize(entity, writer)
        }
    }

    override fun <T : Any> deserialize(reader: Reader, clazz: Class<T>): T? = delegate.deserialize(reader, clazz)

    override fun <T : Any, R : Any> deserializeCollection(
        reader: Reader,
        elementClass: Class<T>,
        elementDeserializer: JsonDeserializer<R>?,
    ): T? = delegate.deserializeCollection(reader, elementClass, elementDeserializer)

    /**
     * The envelope overload skips the event check and goes straight to the delegate.
     */
    override fun serialize(envelope: SentryEnvelope, outputStream: OutputStream) {
        delegate.serialize(envelope, outputStream)
    }

    override fun deserializeEnvelope(inputStream: InputStream): SentryEnvelope? =
        delegate.deserializeEnvelope(inputStream)
}
