/*
 * Connects an in-app review prompt to the Android lifecycle and the Play review API. The launch
 * count and last attempt time are kept in private shared preferences, and ReviewPromptCoordinator
 * gets these along with two clocks, a main-thread scheduler and a foreground check. The host
 * activity calls resume and pause, and engine state arrives through frame, where usability is also
 * required to be in the foreground. A review request creates a manager and asks for review info.
 * Only on success does it hand the coordinator a callback, which launches the flow on whatever
 * activity is current when that callback runs.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

internal class AndroidReviewPrompt(
    context: Context,
    private val host: ActivityPresentationHost,
    private val app: AndroidAppModel,
    // Creates the Play review manager; replaceable through the constructor.
    private val createManager: (Context) -> ReviewManager = ReviewManagerFactory::create,
) {
    private val application = context.applicationContext
    private val preferences = application.getSharedPreferences("review-prompt", Context.MODE_PRIVATE)
    /**
     * Posted on the main looper, so work scheduled by the coordinator runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var resumed = false

    private val store = object : ReviewPromptStore {
        override var launches: Int
            get() = preferences.getInt("launches", 0)
            set(value) {
                preferences.edit().putInt("launches", value).apply()
            }
        // Null when the key was never written, so an attempt stored as 0 stays distinct from no
        // attempt at all.
        override var lastAttemptMs: Long?
            get() = if (preferences.contains("lastAttemptMs")) {
                preferences.getLong("lastAttemptMs", 0)
            } else {
                null
            }
            set(value) {
                val edit = preferences.edit()
                if (value == null) edit.remove("lastAttemptMs") else edit.putLong("lastAttemptMs", value)
                edit.apply()
            }
    }

    private val coordinator = ReviewPromptCoordinator(
        store = store,
        elapsedMs = { SystemClock.elapsedRealtime() },
        wallMs = { System.currentTimeMillis() },
        schedule = { delay, work -> handler.postDelayed({ work() }, delay) },
        safe = ::safe,
        // Requests review info; on success hands the coordinator a launcher for the current activity.
        // Failures while creating, requesting or launching are swallowed.
        requestInfo = { ready ->
            runCatching {
                val manager = createManager(application)
                manager.requestReviewFlow().addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        val info = result.result
                        ready { host.current?.let { activity -> runCatching { manager.launchReviewFlow(activity, info) } } }
                    }
                }
            }
        },
    )

    /**
     * Needs both the resumed flag and window focus; with no current activity the comparison with
     * true yields false.
     */
    private fun foreground(): Boolean = resumed && host.current?.hasWindowFocus() == true

    private fun safe(): Boolean =
        foreground() && app.reviewSurfaceAvailable()

    fun start() = coordinator.start()

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
        coordinator.interrupt()
    }

    fun interrupt() = coordinator.interrupt()

    fun engineStopped() = coordinator.stopByUser()

    /**
     * Reports ad activity as a frame with zero delta and throttle, engine not running, not usable,
     * and adActive true.
     */
    fun adActivity() = coordinator.frame(0.0, false, 0.0, false, true)

    fun frame(delta: Double, running: Boolean, throttle: Double, usable: Boolean, adActive: Boolean) =
        coordinator.frame(delta, running, throttle, usable && foreground(), adActive)
}
