/*
 * Filters a diagnostics map from an SDK down to an allow-list of keys, keeping each value only if
 * it passes that key's check. String values must match a fixed pattern or be the exact name of an
 * entry in one of the failure-related enums. Whole numbers are widened to Long by integral and
 * must fall in a range set for each key. Unknown keys and rejected values are dropped, so the
 * result never holds nulls.
 */
package io.elvero.enginesimulator.app

/** Allow-listed diagnostic enums and bounded versions accepted from an SDK. */
object AdDiagnosticFields {
    /**
     * Keys that share one check in filter. The value must be digits separated by dots, at most 32
     * characters long, so "14.2.1" is kept but "v14" is dropped.
     */
    private val versions =
        setOf(
            "app_version",
            "app_build",
            "sdk_version",
            "os_version",
            "webview_version",
            "play_services_version",
        )

    /** Observed values only. Vendor text and arbitrary enum names are dropped. */
    fun filter(source: Map<String, Any?>): Map<String, Any> = source.mapNotNull { (key, value) ->
        val kept =
            when (key) {
                "attempt_id" ->
                    (value as? String)?.takeIf { it.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) }
                "stage" -> (value as? String)?.takeIf { name -> AdFailureStage.entries.any { it.name == name } }
                "kind" -> (value as? String)?.takeIf { name -> AdFailureKind.entries.any { it.name == name } }
                "timeout_phase" -> (value as? String)?.takeIf { name -> AdTimeoutPhase.entries.any { it.name == name } }
                "host_lifecycle" -> (value as? String)?.takeIf { name -> AdHostLifecycle.entries.any { it.name == name } }
                "presentation_state" -> (value as? String)?.takeIf { name -> AdPresentationState.entries.any { it.name == name } }
                "message_category", "cause_message_category" -> (value as? String)?.takeIf { name ->
                    AdSdkMessageCategory.entries.any { it.name == name }
                }
                "domain", "cause_domain" ->
                    (value as? String)?.takeIf { named -> named.matches(Regex("[A-Za-z0-9_.-]{1,96}")) }
                "code", "cause_code", "adapter_error_code" ->
                    integral(value)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }
                "http_status" -> integral(value)?.takeIf { it in 100L..599L }
                "load_duration_ms", "adapter_latency_ms" ->
                    integral(value)?.takeIf { it in 0L..AdFailureDetails.MAX_DURATION_MS }
                "elapsed_ms" -> integral(value)?.takeIf { it in 0L..86_400_000L }
                "os_api" -> integral(value)?.takeIf { it in 1L..1000L }
                in versions ->
                    (value as? String)?.takeIf {
                        // Each dot must be followed by digits, so "1..2" and "1." fail. The length
                        // cap is needed because the pattern alone allows any length.
                        it.matches(Regex("[0-9]+(?:\\.[0-9]+)*")) && it.length <= 32
                    }
                else -> null
            }
        // The when yields null for an unknown key, a value of the wrong type or a rejected value,
        // and mapNotNull then skips the entry. A number sent as a String or Double is dropped, not
        // converted.
        kept?.let { key to it }
    }.toMap()

    /** Widens whole-number boxed values to Long; anything else yields null. */
    internal fun integral(value: Any?): Long? = when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }
}
