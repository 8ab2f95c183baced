/*
 * Holds structured, mostly optional facts about one ad failure: its stage and kind, the SDK error
 * domain and code, an underlying cause, timing, HTTP status and adapter figures. sanitized()
 * returns a copy where domains and the SDK version become null unless they pass a length and
 * character check, and out-of-range numbers become null. code, causeCode and the enum fields pass
 * through unchanged.
 */
package io.elvero.enginesimulator.app

/**
 * Only stage is required, and kind defaults to SDK_ERROR.
 */
data class AdFailureDetails(
    val stage: AdFailureStage,
    val domain: String? = null,
    val code: Int? = null,
    val sdkVersion: String? = null,
    val causeDomain: String? = null,
    val causeCode: Int? = null,
    val kind: AdFailureKind = AdFailureKind.SDK_ERROR,
    val timeoutPhase: AdTimeoutPhase? = null,
    val hostLifecycle: AdHostLifecycle? = null,
    val presentationState: AdPresentationState? = null,
    val messageCategory: AdSdkMessageCategory? = null,
    val causeMessageCategory: AdSdkMessageCategory? = null,
    val httpStatus: Int? = null,
    val loadDurationMs: Long? = null,
    val responseId: AdIdPresence? = null,
    val adapterCount: Int? = null,
    val adapterLatencyMs: Long? = null,
    val adapterErrorCode: Int? = null,
) {
    // Drops free-text values that don't look like SDK domains or versions and numbers out of range.
    fun sanitized(): AdFailureDetails = copy(
        domain = domain?.takeIf { value ->
            value.length in 1..96 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }
        },
        sdkVersion = sdkVersion?.takeIf { value ->
            value.length in 1..32 && value.all { it in '0'..'9' || it == '.' }
        },
        causeDomain = causeDomain?.takeIf { value ->
            value.length in 1..96 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }
        },
        httpStatus = httpStatus?.takeIf { it in 100..599 },
        loadDurationMs = loadDurationMs?.takeIf { it in 0..MAX_DURATION_MS },
        adapterCount = adapterCount?.takeIf { it >= 0 }?.coerceAtMost(MAX_ADAPTERS),
        adapterLatencyMs = adapterLatencyMs?.takeIf { it in 0..MAX_DURATION_MS },
    )

    companion object {
        // A negative adapterCount becomes null, while one above this is clamped, so 40 becomes 16.
        const val MAX_ADAPTERS: Int = 16
        // Inclusive upper bound for both durations, so 600_001 becomes null rather than being
        // clamped.
        const val MAX_DURATION_MS: Long = 600_000L
    }
}
