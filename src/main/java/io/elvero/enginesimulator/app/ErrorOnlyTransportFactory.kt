/*
 * Makes each Sentry transport by wrapping the delegate factory's transport, async HTTP by default,
 * in an ErrorOnlyTransport that shares one scrubber.
 */
package io.elvero.enginesimulator.app

import io.sentry.AsyncHttpTransportFactory
import io.sentry.ITransportFactory
import io.sentry.RequestDetails
import io.sentry.SentryOptions
import io.sentry.transport.ITransport

internal class ErrorOnlyTransportFactory(
    private val scrubber: SentryEventScrubber,
    private val delegateFactory: ITransportFactory = AsyncHttpTransportFactory(),
) : ITransportFactory {
    override fun create(options: SentryOptions, requestDetails: RequestDetails): ITransport =
        ErrorOnlyTransport(options, scrubber, delegateFactory.create(options, requestDetails))
}
