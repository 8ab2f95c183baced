/*
 * Applies error-reporting settings to the Sentry Android options. startIfConfigured calls start
 * only when ErrorReportingConfiguration.create returns a configuration. configure copies rates and
 * flags from that configuration and switches off profiling, metrics, client reports, automatic
 * tracing, breadcrumbs, ANR and tombstone reporting. Events go through one SentryEventScrubber,
 * which both the before-send hook and the transport factory use.
 */
package io.elvero.enginesimulator.app

import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions

object AndroidSentryAdapter {
    inline fun startIfConfigured(
        isRelease: Boolean,
        dsn: String?,
        release: String?,
        start: (ErrorReportingConfiguration) -> Unit,
    ) {
        ErrorReportingConfiguration.create(isRelease, dsn, release)?.let(start)
    }

    fun configure(options: SentryAndroidOptions, config: ErrorReportingConfiguration) {
        // Overwrites any DSN already on the options before the rest is set, so config.dsn appears
        // only once the final assignment below is reached.
        options.dsn = ""
        try {
            options.environment = config.environment
            config.release?.let { options.release = it }
            options.sampleRate = config.errorSampleRate
            options.tracesSampleRate = config.tracesSampleRate
            options.profilesSampleRate = 0.0
            options.profileSessionSampleRate = 0.0
            options.sessionReplay.sessionSampleRate = config.replaysSessionSampleRate
            options.sessionReplay.onErrorSampleRate = config.replaysOnErrorSampleRate
            options.logs.isEnabled = config.enableLogs
            options.metrics.isEnabled = false
            options.isSendClientReports = false
            options.maxBreadcrumbs = config.maxBreadcrumbs
            options.isSendDefaultPii = config.sendDefaultPii
            options.isEnableAutoSessionTracking = config.enableAutoSessionTracking
            options.maxRequestBodySize = SentryOptions.RequestSize.NONE
            options.isAttachScreenshot = config.attachScreenshot
            options.isAttachViewHierarchy = config.attachViewHierarchy
            options.isAttachServerName = false
            options.distinctId = null
            options.isEnableAutoActivityLifecycleTracing = false
            options.isEnableUserInteractionTracing = false
            options.enableAllAutoBreadcrumbs(false)
            options.isEnableNdk = true
            options.isEnableScopeSync = false
            options.isEnableNdkAppHangTracking = false
            options.isAnrEnabled = false
            options.isTombstoneEnabled = false
            val scrubber = SentryEventScrubber(options.serializer)
            // Whatever scrub returns is what Sentry sends; a null return drops the event.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrubber.scrub(event) }
            options.beforeSendTransaction =
                SentryOptions.BeforeSendTransactionCallback { _, _ -> null }
            options.setTransportFactory(ErrorOnlyTransportFactory(scrubber))
            // Store the validated credential only after every other option has been set.
            options.dsn = config.dsn
        } catch (_: Throwable) {
            // On any throwable the DSN goes back to the value written at the start, so config.dsn
            // is never left on partly configured options.
            options.dsn = ""
        }
    }
}
