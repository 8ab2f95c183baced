/*
 * Holds error-reporting settings, which exist only for release builds with a usable DSN; otherwise
 * create returns null. All remaining settings are fixed: every error is sent, while traces,
 * replays, PII, logs, failed requests, sessions, attachments and breadcrumbs are turned off.
 */
package io.elvero.enginesimulator.app

class ErrorReportingConfiguration private constructor(
    val dsn: String,
    val release: String?,
) {
    val environment = "production"
    val errorSampleRate = 1.0
    val tracesSampleRate = 0.0
    val replaysSessionSampleRate = 0.0
    val replaysOnErrorSampleRate = 0.0
    val sendDefaultPii = false
    val enableLogs = false
    val captureFailedRequests = false
    val enableAutoSessionTracking = false
    val attachScreenshot = false
    val attachViewHierarchy = false
    val maxBreadcrumbs = 0

    companion object {
        fun create(isRelease: Boolean, dsn: String?, release: String?): ErrorReportingConfiguration? {
            if (!isRelease) return null
            // A missing DSN disables reporting altogether, while a missing release just becomes
            // null.
            val cleanDsn = dsn.clean() ?: return null
            return ErrorReportingConfiguration(cleanDsn, release.clean())
        }

        // Blank values and unexpanded "$(...)" build placeholders count as missing.
        private fun String?.clean() = this?.trim()
            ?.takeIf { it.isNotEmpty() && !it.contains("$(") }
    }
}
