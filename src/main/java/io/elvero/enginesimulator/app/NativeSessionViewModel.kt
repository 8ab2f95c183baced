/*
 * Builds the app model for a session along with its haptics, reduced-motion controller, optional
 * rewarded-ad provider and review prompt, and holds them for the view model's lifetime. onCleared
 * stops reduced motion, clears the presentation host and closes the app.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import io.elvero.enginesimulator.input.AndroidHapticSink
import io.elvero.enginesimulator.input.FeedbackHapticSink

class NativeSessionViewModel(
    val app: AndroidAppModel,
    val presentationHost: ActivityPresentationHost,
    val reducedMotion: ReducedMotionController,
) : ViewModel() {
    companion object {
        internal fun create(
            context: Context,
            configuration: AdSdkConfiguration?,
        ): NativeSessionViewModel {
            val appContext = context.applicationContext
            val host = ActivityPresentationHost()
            val haptics = FeedbackHapticSink(
                nowMs = SystemClock::elapsedRealtime,
                emit = { action ->
                    host.current?.window?.decorView?.let { view ->
                        AndroidHapticSink(view).play(action)
                    }
                },
            )
            // The reduced-motion callback reads app, which must be assigned before that callback
            // runs.
            lateinit var app: AndroidAppModel
            val reduced = ReducedMotionController(
                AnimatorDurationScaleSource(appContext.contentResolver),
            ) { value ->
                app.stage?.setReducedMotion(value)
            }
            val provider = configuration?.let { config ->
                GoogleRewardedEngineAdProvider(appContext, host, config)
            }
            try {
                app = AndroidAppModel.create(appContext, haptics, provider) {
                    reduced.enabled
                }
                app.reviewPrompt = AndroidReviewPrompt(appContext, host, app)
                return NativeSessionViewModel(app, host, reduced)
            } catch (failure: Throwable) {
                provider?.close()
                throw failure
            }
        }
    }

    override fun onCleared() {
        reducedMotion.stop()
        presentationHost.clear()
        app.close()
    }
}
