/*
 * Checks end to end that a core error passed through StickyCoreErrorObserver reaches a local
 * Sentry receiver as the only envelope, with personal data stripped. The test fills the global
 * Sentry scope with a user, an extra and a tag, sends an info message, feeds three codes to the
 * observer and flushes. It then splits the single envelope into its lines and parses the item
 * header and the event payload as JSON.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.BuildConfig
import io.sentry.Sentry
import io.sentry.protocol.User
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.SentryReceiver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreErrorReportingTest {
    @Test
    fun firstCoreErrorArrivesScrubbedAsTheOnlyEvent() {
        // use closes the receiver after the assertions, and also when one of them throws.
        SentryReceiver(BuildConfig.SENTRY_DSN).use { receiver ->
            // Sentry was started by EngineSimulatorApplication from BuildConfig.SENTRY_DSN.
            Sentry.setUser(User().apply { id = "7"; email = "driver@mail.example.com" })
            Sentry.setExtra("note", "kept on the device")
            Sentry.setTag("page", "https://example.com/cockpit?session=abc#top")
            // This info message must not produce an envelope of its own, or single() below fails.
            Sentry.captureMessage("engine started")
            val observer = StickyCoreErrorObserver(::captureCoreErrorWithSentry)
            // Only 42 is expected to be reported: 0 gives no event, and 43, which comes after the
            // first nonzero code, is not sent.
            listOf(0, 42, 43).forEach(observer::observe)
            // Waits up to 10 000 ms so the event has reached the receiver before its envelopes are
            // read.
            Sentry.flush(10_000)

            // Line one is the envelope header, line two the item header and line three the event;
            // the destructuring throws if there are fewer than three lines.
            val (_, itemHeader, payload) = receiver.envelopes.single().trim().lines()
            assertEquals("event", Json.parseToJsonElement(itemHeader).jsonObject.getValue("type").jsonPrimitive.content)
            val event = Json.parseToJsonElement(payload).jsonObject
            val exception = event.getValue("exception").jsonObject.getValue("values").jsonArray.single().jsonObject
            assertEquals("io.elvero.enginesimulator.escore 42", exception.getValue("value").jsonPrimitive.content)
            // The id and the email are gone; all that remains of the user is ip_address set to
            // null.
            assertEquals(JsonObject(mapOf("ip_address" to JsonNull)), event["user"])
            assertFalse("extra" in event || "server_name" in event || "breadcrumbs" in event)
            // The tag keeps scheme, host and path, while the query and the fragment are cut.
            assertEquals("https://example.com/cockpit", event.getValue("tags").jsonObject.getValue("page").jsonPrimitive.content)
        }
    }
}
