package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.BuildConfig
import io.elvero.enginesimulator.CockpitDriver
import io.sentry.Sentry
import io.sentry.protocol.User
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.SentryReceiver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ErrorReportingJobTest {
    @Test
    fun aNoFillRewardAttemptSendsNothingAndACoreErrorArrivesScrubbedOnce() {
        SentryReceiver(BuildConfig.SENTRY_DSN).use { receiver ->
            val d = CockpitDriver()
            Sentry.setUser(User().apply { id = "7"; email = "driver@mail.example.com" })

            // A locked engine's reward attempt meets an ad network with no fill: the pass is granted
            // without an ad, and nothing is reported, as no fill is no error.
            d.tap("settingsButton")
            d.tap("engineRow-i6-twin")
            d.waitUntil { d.windows().size == 1 }
            d.tap("Unlock")
            assertTrue(d.waitUntil { d.has("Watch ad") })
            d.tap("adConfirm")
            assertTrue(d.state(), d.waitUntil { d.app.grantedWithoutAd })
            Sentry.flush(10_000)
            assertEquals(emptyList<String>(), receiver.envelopes)

            // The native core fails (twice handed a gearbox it does not have): the cockpit's next
            // frames report its error once, scrubbed of the user.
            d.app.cockpit.setTransmission(99)
            d.step(1000)
            d.app.cockpit.setTransmission(98)
            d.step(1000)
            Sentry.flush(10_000)
            val (_, itemHeader, payload) = receiver.envelopes.single().trim().lines()
            assertEquals("event", Json.parseToJsonElement(itemHeader).jsonObject.getValue("type").jsonPrimitive.content)
            val event = Json.parseToJsonElement(payload).jsonObject
            val exception = event.getValue("exception").jsonObject.getValue("values").jsonArray.single().jsonObject
            assertEquals("io.elvero.enginesimulator.escore 1", exception.getValue("value").jsonPrimitive.content)
            assertEquals(JsonObject(mapOf("ip_address" to JsonNull)), event["user"])
        }
    }
}
