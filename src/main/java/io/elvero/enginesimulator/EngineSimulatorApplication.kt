/*
 * Starts crash reporting when the process is created, passing a release flag, the build's DSN and
 * a fixed release string; the adapter decides whether the init block runs.
 */
package io.elvero.enginesimulator

import android.app.Application
import io.elvero.enginesimulator.app.AndroidSentryAdapter
import io.sentry.android.core.SentryAndroid

class EngineSimulatorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidSentryAdapter.startIfConfigured(
            isRelease = true,
            dsn = BuildConfig.SENTRY_DSN,
            release = "79d59ccf2a97372c1c3f93e300511d5098a3546f",
        ) { config ->
            SentryAndroid.init(this) { options -> AndroidSentryAdapter.configure(options, config) }
        }
    }
}
