/*
 * Wraps one loaded RewardedAd and presents it on the host's current activity. It turns full-screen
 * callbacks and the reward callback into RewardedAdSdkEvent values. Every event passes through
 * dispatch, which requires the main thread, records a QA trace and a diagnostic event once
 * configureDiagnostics has supplied an attempt id, then forwards to the listener stored by show.
 * detach clears both the listener and the SDK callback, so later SDK events no longer reach the
 * caller.
 */
package io.elvero.enginesimulator.app

import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.UUID

internal class GoogleRewardedAdUnit(
    private val host: ActivityPresentationHost,
    private val ad: RewardedAd,
) : RewardedAdUnit {

    /**
     * Set by show and cleared by detach. While it is null, events are still traced but not
     * forwarded.
     */
    private var onEvent: ((RewardedAdSdkEvent) -> Unit)? = null
    /**
     * Stays null until configureDiagnostics is called. While it is null, trace and
     * recordPresentationFailure record nothing.
     */
    private var diagnosticId: UUID? = null
    private var diagnostics: AdDiagnosticRecording = AdDiagnosticRecording.NONE

    override fun configureDiagnostics(
        attemptId: UUID,
        recorder: AdDiagnosticRecording,
    ) {
        diagnosticId = attemptId
        diagnostics = recorder
    }

    private fun trace(event: AdDiagnosticEvent) {
        diagnosticId?.let { diagnostics.recordSafely(event, it) }
    }

    override fun show(onEvent: (RewardedAdSdkEvent) -> Unit) {
        // The listener is stored before the activity check so that the FAILED_TO_SHOW dispatched
        // on the early-return path still reaches the caller.
        this.onEvent = onEvent
        val activity = host.current
        // If there is no activity, or its decor view is not attached to a window, showing fails at
        // once without calling the SDK.
        if (activity == null || !activity.window.decorView.isAttachedToWindow) {
            recordPresentationFailure()
            dispatch(RewardedAdSdkEvent.FAILED_TO_SHOW)
            return
        }
        // The callback is installed before ad.show so that events fired during presentation are
        // not missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                dispatch(RewardedAdSdkEvent.SHOWN)
            }

            override fun onAdImpression() {
                dispatch(RewardedAdSdkEvent.IMPRESSION)
            }

            override fun onAdDismissedFullScreenContent() {
                dispatch(RewardedAdSdkEvent.DISMISSED)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                recordPresentationFailure(error)
                dispatch(RewardedAdSdkEvent.FAILED_TO_SHOW)
            }
        }
        AdQaTrace.record(AdQaTrace.Event.SHOW_REQUEST)
        trace(AdDiagnosticEvent.SDK_SHOW_REQUESTED)
        // The reward callback passed to show is the only source of EARNED.
        ad.show(activity) { dispatch(RewardedAdSdkEvent.EARNED) }
    }

    override fun detach() {
        onEvent = null
        ad.fullScreenContentCallback = null
    }

    private fun recordPresentationFailure(error: AdError? = null) {
        val attemptId = diagnosticId ?: return
        // On the early-failure path there is no SDK error, so the details carry only the stage and
        // the SDK version. The version is null if getVersion throws.
        val details = error?.diagnosticDetails(AdFailureStage.PRESENTATION)
            ?: AdFailureDetails(
                stage = AdFailureStage.PRESENTATION,
                sdkVersion = runCatching {
                    MobileAds.getVersion().toString()
                }.getOrNull(),
            )
        diagnostics.recordFailureSafely(attemptId, details)
    }

    private fun dispatch(event: RewardedAdSdkEvent) {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        when (event) {
            RewardedAdSdkEvent.SHOWN -> AdDiagnosticEvent.SDK_SHOWN
            RewardedAdSdkEvent.IMPRESSION -> AdDiagnosticEvent.SDK_IMPRESSION
            RewardedAdSdkEvent.EARNED -> AdDiagnosticEvent.SDK_REWARD
            RewardedAdSdkEvent.DISMISSED -> AdDiagnosticEvent.SDK_DISMISSED
            // FAILED_TO_SHOW maps to no diagnostic event because the callers record the failure
            // through recordPresentationFailure just before dispatching.
            RewardedAdSdkEvent.FAILED_TO_SHOW -> null
        }?.let(::trace)
        AdQaTrace.record(
            when (event) {
                RewardedAdSdkEvent.SHOWN -> AdQaTrace.Event.SHOWN
                RewardedAdSdkEvent.IMPRESSION -> AdQaTrace.Event.IMPRESSION
                RewardedAdSdkEvent.EARNED -> AdQaTrace.Event.EARNED
                RewardedAdSdkEvent.DISMISSED -> AdQaTrace.Event.DISMISSED
                RewardedAdSdkEvent.FAILED_TO_SHOW -> AdQaTrace.Event.SHOW_FAILED
            },
        )
        onEvent?.invoke(event)
    }
}
