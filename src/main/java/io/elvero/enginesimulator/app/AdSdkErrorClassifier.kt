/*
 * Reduces SDK failure text to an AdSdkMessageCategory. classify trims the message, sends null or
 * blank to EMPTY, looks it up in an exact table, then tries three fixed lead-ins, and ends at
 * OTHER. Connection details are matched by lowercase fragments in a fixed order. httpStatus parses
 * the status from the same HTTP lead-in separately, so the category stays a single HTTP_STATUS
 * value.
 */
package io.elvero.enginesimulator.app

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Maps Android SDK-owned display text into a small vocabulary. Keeping every match key here keeps
 * the mapping reviewable in one place.
 */
internal object AdSdkErrorClassifier {
    /** Exact SDK messages, treated only as a local display hint. */
    private val exact: Map<String, AdSdkMessageCategory> = buildMap {
        // Keys are matched case-sensitively after trimming, so any wording change falls through to
        // the prefix checks or OTHER.
        put("No fill.", AdSdkMessageCategory.NO_FILL)
        put("The mediation adapter did not return an ad.", AdSdkMessageCategory.NO_FILL)

        put("Invalid request.", AdSdkMessageCategory.INVALID_REQUEST)
        put("Invalid request: Invalid ad unit ID.", AdSdkMessageCategory.INVALID_REQUEST)
        put("Invalid request: Invalid ad size.", AdSdkMessageCategory.INVALID_REQUEST)
        put("App ID missing.", AdSdkMessageCategory.APP_ID_MISSING)
        for (message in listOf(
            "Mismatch request IDs.",
            "Invalid ad string.",
            "The ad has already been shown.",
        )) put(message, AdSdkMessageCategory.AD_STATE)

        for (message in listOf(
            "Invalid ad response.",
            "Failed to decode the adResponse.",
            "Fetch failed.",
            "Invalid fetch URL.",
            "unable to parse ServerResponse",
            "Empty prefetch",
            "Too many redirects.",
            "No location header to follow redirect.",
            "No location header to follow redirect or too many redirects.",
            "No ad config.",
        )) put(message, AdSdkMessageCategory.INVALID_RESPONSE)

        put("Unable to obtain a JavascriptEngine.", AdSdkMessageCategory.JS_ENGINE)
        put("Unable to receive /jsLoaded GMSG.", AdSdkMessageCategory.JS_LOADED_TIMEOUT)
        put("Network error.", AdSdkMessageCategory.NETWORK_ERROR)
        put("Internal error.", AdSdkMessageCategory.INTERNAL_GENERIC)

        put("The ad is not ready.", AdSdkMessageCategory.SHOW_NOT_READY)
        put("The ad can not be shown when app is not in foreground.", AdSdkMessageCategory.SHOW_NOT_FOREGROUND)
        put("A mediation adapter failed to show the ad.", AdSdkMessageCategory.SHOW_ADAPTER)
    }

    /**
     * These lead-ins are matched only after the exact table, so an exact key beginning with one of
     * them would win.
     */
    private const val CONNECT_PREFIX = "Error while connecting to ad server: "
    private const val REQUEST_BUILD_PREFIX = "Error building request URL: "
    private const val HTTP_PREFIX = "Received error HTTP response code: "

    fun classify(message: String?): AdSdkMessageCategory {
        // Null, empty and whitespace-only messages all become EMPTY.
        val text = message?.trim().orEmpty()
        if (text.isEmpty()) return AdSdkMessageCategory.EMPTY

        exact[text]?.let { return it }

        // Prefixed messages carry a variable detail after a fixed lead-in.
        if (text.startsWith(CONNECT_PREFIX)) return connection(text.substring(CONNECT_PREFIX.length))
        // Any HTTP lead-in gives HTTP_STATUS, even when the code after it is malformed; httpStatus
        // holds the number.
        if (text.startsWith(HTTP_PREFIX)) return AdSdkMessageCategory.HTTP_STATUS
        if (text.startsWith(REQUEST_BUILD_PREFIX)) return AdSdkMessageCategory.REQUEST_BUILD

        return AdSdkMessageCategory.OTHER
    }

    /** Returns only a strictly parsed three-digit status already extracted from SDK display text. */
    fun httpStatus(message: String?): Int? {
        val text = message?.trim().orEmpty()
        if (!text.startsWith(HTTP_PREFIX)) return null
        // "…code: 503" gives 503; "50x" and "1000" give null; "099" passes the three-digit check
        // but 99 is below 100, so null.
        return text.substring(HTTP_PREFIX.length)
            .trim()
            .takeIf { it.length == 3 && it.all(Char::isDigit) }
            ?.toInt()
            ?.takeIf { it in 100..599 }
    }

    /**
     * Lowercasing with Locale.ROOT keeps matches the same on every device locale.
     */
    private fun connection(detail: String): AdSdkMessageCategory {
        val lower = detail.lowercase(Locale.ROOT)
        fun has(vararg fragments: String) = fragments.any(lower::contains)

        // The first match wins, so a detail with both "handshake" and "timed out" is
        // CONNECT_TIMEOUT, because the timeout fragments come before the TLS ones.
        return when {
            has("unable to resolve host") -> AdSdkMessageCategory.CONNECT_DNS
            has("econnrefused", "connection refused") -> AdSdkMessageCategory.CONNECT_REFUSED
            has("etimedout", "timed out", "timeout") -> AdSdkMessageCategory.CONNECT_TIMEOUT
            has(
                "host unreachable",
                "address not available",
                "enetunreach",
                "ehostunreach",
                "network is unreachable",
            ) -> AdSdkMessageCategory.CONNECT_UNREACHABLE
            has("ssl=", "ssl", "handshake", "trust anchor", "certpath") -> AdSdkMessageCategory.CONNECT_TLS
            has("unexpected end of stream", "econnreset", "connection reset", "broken pipe") -> AdSdkMessageCategory.CONNECT_RESET
            // Reached only when no fragment matched: "Failed to connect to host after 10000ms"
            // becomes CONNECT_TIMEOUT. The regex runs on the original detail, with case ignored.
            CONNECT_TIMEOUT_AFTER.containsMatchIn(detail) -> AdSdkMessageCategory.CONNECT_TIMEOUT
            else -> AdSdkMessageCategory.CONNECT_OTHER
        }
    }

    /**
     * Needs at least one digit directly before "ms".
     */
    private val CONNECT_TIMEOUT_AFTER =
        Regex("failed to connect to .* after \\d+ms", RegexOption.IGNORE_CASE)
}
