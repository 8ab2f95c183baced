package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.EscoreCatalog
import java.util.UUID

/**
 * Owns at most one reward attempt at a time and is single-threaded. Ad callbacks must arrive on
 * the constructing thread, and after close they are only logged.
 */
class AndroidAppModel(
    private val catalog: EscoreCatalog,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    private val adClockMs: () -> Long,
    private val rewardTimers: AdTimerScheduler?,
    private val traceAdEvent: (AdQaTrace.Event) -> Unit,
    private val diagnostics: AdDiagnosticRecording,
) : AutoCloseable {
    private var activeReward: ActiveRewardAttempt? = null
    private var awaitingAdResult: Boolean = false
    private var closed: Boolean = false
    private var deferredRewardToast: Int? = null
    private val owner: Thread = Thread.currentThread()
    private val rewardPolicy: RewardAttemptPolicy =
        RewardAttemptPolicy(pendingWindowMs = 20_000L, presentationWindowMs = 90_000L)

    fun watchPendingEngine() {
        checkOpen()
        refreshRewardWindow()
        val engine = pendingEngine ?: return
        if (!canWatchAd) return
        val provider = rewardedAdProvider ?: run {
            setAdFailed(true)
            return
        }
        activeReward?.let {
            recordSafely(diagnostics, AdDiagnosticEvent.INVALIDATED_RETRY, it.diagnosticId)
            it.cancelTimers()
        }
        // The token ties every later callback to this attempt. Callbacks carrying an older token
        // take the stale path in onAdEvent.
        val token = rewardPolicy.begin(engine, adClockMs())
        val attempt = ActiveRewardAttempt(token = token, engine = engine)
        activeReward = attempt
        recordSafely(diagnostics, AdDiagnosticEvent.REQUEST_STARTED, attempt.diagnosticId)
        awaitingAdResult = true
        releaseSoundHold()
        showRewardDialog(RewardDialogPhase.PROMPT, engine)
        updateAdPending()
        try {
            traceAdEvent(AdQaTrace.Event.WATCH_REQUEST)
            provider.show(attempt.diagnosticId) { event -> onAdEvent(token, attempt.diagnosticId, event) }
        } catch (e: Exception) {
            // A throw from show is handled as Failed for this same token, so the attempt unwinds
            // through the normal path.
            onAdEvent(token, attempt.diagnosticId, RewardedAdEvent.Failed)
        }
    }

    private fun onAdEvent(token: Long, diagnosticId: UUID, event: RewardedAdEvent) {
        recordSafely(
            diagnostics,
            when (event) {
                RewardedAdEvent.ShowRequested -> AdDiagnosticEvent.APP_SHOW_REQUESTED
                RewardedAdEvent.Shown -> AdDiagnosticEvent.APP_SHOWN
                RewardedAdEvent.Impression -> AdDiagnosticEvent.APP_IMPRESSION
                RewardedAdEvent.EarnedReward -> AdDiagnosticEvent.APP_REWARD_RECEIVED
                RewardedAdEvent.VerifiedRewardedClose -> AdDiagnosticEvent.APP_REWARDED_CLOSE
                RewardedAdEvent.Dismissed -> AdDiagnosticEvent.APP_DISMISSED
                RewardedAdEvent.Failed,
                RewardedAdEvent.FailedToShow,
                -> AdDiagnosticEvent.APP_FAILED
                RewardedAdEvent.NoInventory -> AdDiagnosticEvent.APP_NO_INVENTORY
                RewardedAdEvent.Cancelled -> AdDiagnosticEvent.APP_CANCELLED
                RewardedAdEvent.TimedOut -> AdDiagnosticEvent.APP_TIMED_OUT
            },
            diagnosticId,
        )
        // Runs before the thread check, so callbacks that arrive after close are logged and never
        // throw. An earned reward at this point is recorded as stale and never granted.
        if (closed) {
            if (event == RewardedAdEvent.EarnedReward) {
                recordSafely(diagnostics, AdDiagnosticEvent.REWARD_IGNORED_STALE, diagnosticId)
            }
            return
        }
        check(Thread.currentThread() == owner) { "reward callback must run on the app thread" }
        // Any reward window that has passed is applied before this event is judged.
        refreshRewardWindow()
        val now = adClockMs()
        val attempt = activeReward
        val current = attempt != null && token == attempt.token
        if (!current) {
            if (event == RewardedAdEvent.EarnedReward) {
                recordSafely(diagnostics, AdDiagnosticEvent.REWARD_IGNORED_STALE, diagnosticId)
            }
            // A stale close, dismiss or show failure still finishes its own token in the policy.
            // The sound hold is released only if no newer attempt is active.
            when (event) {
                RewardedAdEvent.VerifiedRewardedClose,
                RewardedAdEvent.Dismissed,
                RewardedAdEvent.FailedToShow,
                -> {
                    rewardPolicy.finish(token, RewardFinishReason.DISMISSED, now)
                    if (activeReward == null) releaseSoundHold()
                    rewardedAdProvider?.preload()
                    updateAdPending()
                }
                else -> Unit
            }
            return
        }
        val active = attempt
        when (event) {
            RewardedAdEvent.ShowRequested -> active.showRequested = true
            RewardedAdEvent.Shown -> {
                active.showRequested = true
                active.shown = true
                rewardPolicy.presented(token, now)
            }
            RewardedAdEvent.Impression -> {
                active.showRequested = true
                active.shown = true
                rewardPolicy.impression(token, now)
            }
            RewardedAdEvent.EarnedReward -> {
                active.showRequested = true
                active.shown = true
                // A reward that arrives without an earlier Shown still marks the attempt as
                // presented before dispatch.
                rewardPolicy.presented(token, now)
                val accepted = rewardPolicy.dispatchReward(token, now) { grant ->
                    confirmReward(grant, active)
                }
                // A null result means the policy rejected the reward. The reason is checked in
                // order: already granted, then expired, then ineligible.
                if (accepted == null) {
                    recordSafely(
                        diagnostics,
                        if (active.granted) {
                            AdDiagnosticEvent.REWARD_IGNORED_DUPLICATE
                        } else if (active.expired) {
                            AdDiagnosticEvent.REWARD_IGNORED_EXPIRED
                        } else {
                            AdDiagnosticEvent.REWARD_IGNORED_INELIGIBLE
                        },
                        diagnosticId,
                    )
                }
            }
            RewardedAdEvent.VerifiedRewardedClose -> actualAdClosed(active, RewardFinishReason.REWARDED, now)
            RewardedAdEvent.Dismissed -> actualAdClosed(active, RewardFinishReason.DISMISSED, now)
            RewardedAdEvent.FailedToShow -> actualAdClosed(active, RewardFinishReason.FAILED, now)
            RewardedAdEvent.Failed -> {
                traceAdEvent(AdQaTrace.Event.MODEL_FAILED)
                // Consent failure is flagged only when the ad never reached a show request and
                // nothing was granted.
                if (!active.showRequested && !active.granted) {
                    setAdConsentFailed(rewardedAdProvider?.lastFailureWasConsent == true)
                }
                finishWithoutClose(active, RewardFinishReason.FAILED, now)
            }
            RewardedAdEvent.NoInventory -> {
                traceAdEvent(AdQaTrace.Event.MODEL_FAILED)
                // With no inventory, the engine is granted without an ad, but only while the
                // prompt is visible and before any show request, grant or expiry.
                if (rewardDialogVisible && !active.showRequested && !active.granted && !active.expired) {
                    grantWithoutAd(active)
                } else {
                    finishWithoutClose(active, RewardFinishReason.FAILED, now)
                }
            }
            RewardedAdEvent.Cancelled -> {
                traceAdEvent(AdQaTrace.Event.MODEL_CANCELLED)
                finishWithoutClose(active, RewardFinishReason.CANCELLED, now)
            }
            RewardedAdEvent.TimedOut -> {
                traceAdEvent(AdQaTrace.Event.MODEL_TIMED_OUT)
                finishWithoutClose(active, RewardFinishReason.TIMED_OUT, now)
            }
        }
        updateAdPending()
    }

    private fun actualAdClosed(attempt: ActiveRewardAttempt, reason: RewardFinishReason, now: Long) {
        // A second close of the same attempt is late and skips the checking branch.
        val late = attempt.closed
        attempt.showRequested = true
        attempt.closed = true
        attempt.settled = true
        awaitingAdResult = false
        // The policy can hand back a held grant at close. A failing confirmation is swallowed so
        // the close still completes.
        rewardPolicy.finish(attempt.token, reason, now)?.grant?.let { grant ->
            try {
                confirmReward(grant, attempt)
            } catch (e: Exception) {
                // A failed confirmation must not keep the ad from closing.
            }
        }
        releaseSoundHold()
        when {
            attempt.granted -> {
                attempt.cancelTimers()
                notifyRewardOnce(attempt)
                showRewardDialog(RewardDialogPhase.IDLE)
                rewardedAdProvider?.preload()
            }
            attempt.expired -> {
                rewardedAdProvider?.preload()
            }
            reason == RewardFinishReason.FAILED -> {
                attempt.cancelTimers()
                if (rewardDialogVisible) {
                    showRewardDialog(RewardDialogPhase.PROMPT, attempt.engine, failed = true)
                }
                rewardedAdProvider?.preload()
            }
            // On the first close without a grant, the dialog shows CHECKING and a late window
            // opens unless the attempt timed out. After 5 s, or at once when no scheduler exists,
            // it moves to PENDING.
            !late -> {
                if (rewardDialogVisible) showRewardDialog(RewardDialogPhase.CHECKING, attempt.engine)
                if (!attempt.timedOut) scheduleLateExpiry(attempt)
                attempt.checkingTimer?.cancel()
                attempt.checkingTimer = rewardTimers?.after(5_000L) {
                    attempt.checkingTimer = null
                    // Identity check, so a timer left from a replaced attempt does nothing.
                    if (activeReward === attempt && !attempt.granted) finishCheck(attempt)
                }
                if (rewardTimers == null) finishCheck(attempt)
            }
        }
    }

    private fun finishCheck(attempt: ActiveRewardAttempt) {
        refreshRewardWindow()
        if (!attempt.expired) {
            if (rewardDialogPhase == RewardDialogPhase.CHECKING) {
                showRewardDialog(RewardDialogPhase.PENDING, attempt.engine)
                recordSafely(diagnostics, AdDiagnosticEvent.NOTICE_PENDING, attempt.diagnosticId)
            }
            rewardedAdProvider?.preload()
        }
    }

    private fun finishWithoutClose(attempt: ActiveRewardAttempt, reason: RewardFinishReason, now: Long) {
        attempt.settled = true
        awaitingAdResult = false
        if (reason == RewardFinishReason.TIMED_OUT) attempt.timedOut = true
        if (!attempt.granted) {
            // A timeout before any show request invalidates the token instead of finishing it.
            if (reason == RewardFinishReason.TIMED_OUT && !attempt.showRequested) {
                rewardPolicy.invalidate(attempt.token)
            } else {
                rewardPolicy.finish(attempt.token, reason, now)
            }
            if (rewardDialogVisible) showRewardDialog(RewardDialogPhase.PROMPT, attempt.engine, failed = true)
            if (reason == RewardFinishReason.TIMED_OUT && attempt.showRequested) scheduleLateExpiry(attempt)
        }
    }

    private fun scheduleLateExpiry(attempt: ActiveRewardAttempt) {
        // The deadline is set once and later calls never extend it. For example, a close at 10_000
        // ms gives a deadline of 100_000 ms.
        if (attempt.rewardDeadlineMs != null) return
        attempt.rewardDeadlineMs = adClockMs() + 90_000L
        attempt.expiryTimer = rewardTimers?.after(90_000L) {
            attempt.expiryTimer = null
            if (activeReward === attempt) refreshRewardWindow()
        }
    }

    private fun refreshRewardWindow() {
        val attempt = activeReward ?: return
        val deadline = attempt.rewardDeadlineMs ?: return
        // Granted attempts never expire, and expiry is applied at most once.
        if (attempt.granted || attempt.expired || adClockMs() < deadline) return
        attempt.expired = true
        recordSafely(diagnostics, AdDiagnosticEvent.REWARD_WINDOW_EXPIRED, attempt.diagnosticId)
        attempt.cancelTimers()
        rewardPolicy.expire(adClockMs())
        if (rewardDialogVisible) {
            showRewardDialog(RewardDialogPhase.EXPIRED, attempt.engine)
            recordSafely(diagnostics, AdDiagnosticEvent.NOTICE_EXPIRED, attempt.diagnosticId)
        }
        // The sound hold is released only when the ad is not on screen, meaning it was never
        // requested or has already closed.
        if (!attempt.showRequested || attempt.closed) {
            releaseSoundHold()
            rewardedAdProvider?.preload()
        }
        updateAdPending()
    }

    private fun confirmReward(grant: RewardGrant, attempt: ActiveRewardAttempt) {
        // An engine index outside the catalog drops the grant without marking the attempt granted.
        val engine = catalog.engines.getOrNull(grant.engine) ?: return
        attempt.granted = true
        recordSafely(
            diagnostics,
            if (grant.late) AdDiagnosticEvent.LATE_REWARD_ACCEPTED else AdDiagnosticEvent.REWARD_ACCEPTED,
            attempt.diagnosticId,
        )
        val document = applyGrantedEngine(engine, attempt)
        if (attempt.closed) releaseSoundHold()
        if (!rewardDialogVisible) {
            // While the ad is still open and the dialog is hidden, the toast waits as an engine id
            // until close.
            if (attempt.closed) notifyRewardOnce(attempt) else deferredRewardToast = engine.id
            if (attempt.closed) rewardedAdProvider?.preload()
        } else if (attempt.closed) {
            notifyRewardOnce(attempt)
            showRewardDialog(RewardDialogPhase.IDLE)
            rewardedAdProvider?.preload()
        } else {
            showRewardDialog(RewardDialogPhase.DONE, engine.id)
        }
        persistGrantedEngine(engine, document, attempt)
    }

    private fun notifyRewardOnce(attempt: ActiveRewardAttempt) {
        // Shows the toast at most once per attempt and clears any deferred one.
        if (attempt.notified) return
        attempt.notified = true
        setRewardToastEngine(attempt.engine)
        deferredRewardToast = null
    }

}
