/*
 * Builds one process-wide ReportingAdDiagnostics lazily from the application context and caches
 * it. Its store uses a file under noBackupFilesDir. Environment details are gathered through a
 * lambda on each invocation, so they are never cached.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView
import com.google.android.gms.ads.MobileAds
import io.sentry.Sentry
import java.io.File

object AndroidAdDiagnostics {
    /**
     * Read and written only inside the synchronized forContext.
     */
    private var shared: ReportingAdDiagnostics? = null

    /**
     * Synchronized so concurrent first calls cannot build two instances; later calls ignore their
     * context argument.
     */
    @Synchronized
    fun forContext(context: Context): ReportingAdDiagnostics {
        shared?.let { return it }

        // The application context is kept so the cached object never holds an Activity.
        val applicationContext = context.applicationContext
        return ReportingAdDiagnostics(
            store = try {
                // Any exception while resolving the directory or building this store selects the
                // fallback below.
                AdDiagnosticStore(
                    file = File(applicationContext.noBackupFilesDir, "reward-diagnostics/events.json"),
                    appVersion = "1.4.2",
                    buildNumber = "20",
                    clock = SystemClock::elapsedRealtime,
                )
            } catch (e: Exception) {
                // Without a usable no-backup directory the store keeps its default file.
                AdDiagnosticStore(
                    appVersion = "1.4.2",
                    buildNumber = "20",
                    clock = SystemClock::elapsedRealtime,
                )
            },
            environment = { environment(applicationContext) },
            capture = AdSentryReporting::capture,
            isEnabled = { Sentry.isEnabled() },
        ).also { shared = it }
    }

    /**
     * Lookups that can fail yield null instead of throwing.
     */
    private fun environment(context: Context): Map<String, Any?> =
        mapOf(
            "app_version" to "1.4.2",
            "app_build" to "20",
            "os_api" to Build.VERSION.SDK_INT,
            "os_version" to Build.VERSION.RELEASE,
            "sdk_version" to runCatching { MobileAds.getVersion().toString() }.getOrNull(),
            "webview_version" to runCatching {
                WebView.getCurrentWebViewPackage()?.versionName
            }.getOrNull(),
            "play_services_version" to runCatching {
                // substringBefore keeps the text before the first space, e.g. "23.1.2 (abc)"
                // becomes "23.1.2".
                context.packageManager
                    .getPackageInfo("com.google.android.gms", 0)
                    .versionName
                    ?.substringBefore(' ')
            }.getOrNull(),
        )
}
