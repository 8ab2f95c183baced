/*
 * Exercises DiagnosticEventPolicy.filter on plain nested maps shaped like a Sentry event. Events
 * that are not errors yield null, while an error comes back with emails and bearer tokens masked,
 * URL queries cut, frame variables removed and contexts trimmed to listed keys.
 */
package io.elvero.enginesimulator.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DiagnosticEventPolicyTest {
    @Test
    fun errorsLoseContactDetailsFrameVariablesAndUnlistedContextsWhileOtherEventsAreDropped() {
        val policy = DiagnosticEventPolicy()
        // An info-level event is dropped whole, so filter returns null instead of a trimmed map.
        assertNull(policy.filter(mapOf("level" to "info", "message" to "engine started")))

        val filtered = policy.filter(
            mapOf(
                "level" to "error",
                "message" to mapOf("formatted" to "sync for kim@mail.example.com with Bearer abc.def at https://api.example.com/v1?token=1"),
                "exception" to mapOf(
                    "values" to listOf(
                        mapOf("type" to "E", "stacktrace" to mapOf("frames" to listOf(mapOf("function" to "f", "vars" to mapOf("pin" to "1234"))))),
                    ),
                ),
                "contexts" to mapOf(
                    "device" to mapOf("model" to "x", "name" to "Kim's phone"),
                    "ad_failure" to mapOf("stage" to "LOAD", "note" to "free text"),
                    "custom" to mapOf("a" to 1),
                ),
            ),
        )!!

        // The email and the token after Bearer both become [Filtered], and the URL loses only
        // ?token=1.
        assertEquals(mapOf("formatted" to "sync for [Filtered] with Bearer [Filtered] at https://api.example.com/v1"), filtered["message"])
        assertEquals(
            mapOf("values" to listOf(mapOf("type" to "E", "stacktrace" to mapOf("frames" to listOf(mapOf("function" to "f")))))),
            filtered["exception"],
        )
        // custom is removed entirely; device keeps only model and ad_failure keeps only stage, so
        // name and note, the free-text fields, are gone.
        assertEquals(mapOf("device" to mapOf("model" to "x"), "ad_failure" to mapOf("stage" to "LOAD")), filtered["contexts"])
    }
}
