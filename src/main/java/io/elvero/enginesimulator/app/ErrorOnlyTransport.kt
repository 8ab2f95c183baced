/*
 * Wraps a Sentry transport so that it only ever receives scrubbed single-event envelopes. The send
 * method serializes the envelope's event through the scrubber and parses the scrubbed JSON back
 * into a SentryEvent. It then builds a new envelope whose item is serialized from that scrubbed
 * text. Any failure along this path drops the envelope. Flushing, rate limiting, health checks and
 * closing go straight to the delegate.
 */
package io.elvero.enginesimulator.app

import io.sentry.Hint
import io.sentry.SentryEnvelope
import io.sentry.SentryEnvelopeHeader
import io.sentry.SentryEnvelopeItem
import io.sentry.SentryEvent
import io.sentry.SentryItemType
import io.sentry.SentryOptions
import io.sentry.hints.Enqueable
import io.sentry.hints.Retryable
import io.sentry.hints.SubmissionResult
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import io.sentry.util.HintUtils
import java.io.IOException
import java.io.StringReader

internal class ErrorOnlyTransport(
    private val options: SentryOptions,
    private val scrubber: SentryEventScrubber,
    private val delegate: ITransport,
) : ITransport {
    // Only envelopes carrying exactly one event are forwarded, rebuilt from the scrubbed event;
    // anything else is dropped and reported back to the SDK as handled.
    @Throws(IOException::class)
    override fun send(envelope: SentryEnvelope, hint: Hint) {
        // runCatching turns any serializer or scrubber exception into null, so a faulty event is
        // dropped instead of being sent or thrown.
        val retained = runCatching {
            val events = envelope.items.filter { it.header.type == SentryItemType.Event }
            if (events.size != 1) return@runCatching null

            val event = events.single().getEvent(options.serializer)
            val scrubbed = event?.let(scrubber::sanitized) ?: return@runCatching null
            // The scrubbed string is used twice: it is parsed here to obtain the event and its id,
            // and it is handed to FixedEventSerializer for the item body.
            val sanitizedEvent = options.serializer.deserialize(
                StringReader(scrubbed),
                SentryEvent::class.java,
            ) ?: return@runCatching null
            SentryEnvelope(
                SentryEnvelopeHeader(sanitizedEvent.eventId, options.sdkVersion),
                listOf(SentryEnvelopeItem.fromEvent(FixedEventSerializer(options.serializer, scrubbed), sanitizedEvent)),
            )
        }.getOrNull()

        if (retained == null) {
            // The hint is marked as not retryable, successful and enqueued, so the SDK does not
            // resend or wait on the dropped envelope.
            HintUtils.getSentrySdkHint(hint)
                .let { it as? Retryable }
                ?.setRetry(false)
            HintUtils.getSentrySdkHint(hint)
                .let { it as? SubmissionResult }
                ?.setResult(true)
            HintUtils.getSentrySdkHint(hint)
                .let { it as? Enqueable }
                ?.markEnqueued()
            return
        }
        delegate.send(retained, hint)
    }

    override fun flush(timeoutMillis: Long) = delegate.flush(timeoutMillis)

    override fun getRateLimiter(): RateLimiter? = delegate.rateLimiter

    override fun isHealthy(): Boolean = delegate.isHealthy

    @Throws(IOException::class)
    override fun close() = delegate.close()

    @Throws(IOException::class)
    override fun close(isRestarting: Boolean) = delegate.close(isRestarting)
}
