/*
 * Turns a failure report into one Sentry error event. The context is first passed through
 * AdDiagnosticFields.filter, and the filtered map supplies the fingerprint, the "ad_failure"
 * context and the tags. capture sends the event only when Sentry is enabled.
 */
package io.elvero.enginesimulator.app

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.SentryId

/** Turns filtered diagnostic fields into one Sentry error event. */
internal object AdSentryReporting {
    fun capture(report: AdFailureReport): Boolean {
        if (!Sentry.isEnabled()) return false
        // Sentry returns EMPTY_ID when it does not send the event, so false covers both that case
        // and a disabled SDK.
        return Sentry.captureEvent(event(report)) != SentryId.EMPTY_ID
    }

    fun event(report: AdFailureReport): SentryEvent {
        val allowed = AdDiagnosticFields.filter(report.context)
        return SentryEvent().apply {
            level = SentryLevel.ERROR
            message = Message().apply { message = "Rewarded ad attempt failed" }
            // The fingerprint is built from the filtered fields, so grouping cannot depend on
            // fields the filter dropped.
            fingerprints = AdFailureReport(allowed).fingerprint
            contexts.set("ad_failure", allowed)
            // Promote the known diagnostic fields to searchable tags.
            setTag("feature", "rewarded_ad")
            for (name in listOf(
                "stage",
                "kind",
                "code",
                "domain",
                "attempt_id",
                "app_version",
                "timeout_phase",
                "host_lifecycle",
                "presentation_state",
                "sdk_version",
                "message_category",
                "os_api",
            )) {
                // Names the filter removed are skipped, and each value becomes a string under an
                // "ad." prefix.
                allowed[name]?.let { value -> setTag("ad.$name", "$value") }
            }
        }
    }
}
