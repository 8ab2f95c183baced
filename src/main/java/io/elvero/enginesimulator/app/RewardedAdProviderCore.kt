/*
 * Drives one rewarded-ad show at a time from request through consent preparation, unit loading,
 * presentation and late-reward retention, and keeps at most one preloaded unit ready for the next
 * request. A show call creates an Attempt that becomes current. Once consent is ready,
 * beginIfPermitted either hands it the cached unit or starts loadUnit, and SDK callbacks then flow
 * through handle into startIfNeeded, endPresentation, timeout or fail. Epoch counters for consent,
 * load and budget let callbacks from a superseded operation return without effect, and one
 * 60-second budget bounds the wait for consent and loading together. Most paths end in
 * maybeStartPreload, so an idle provider refills its cache once nothing is showing.
 */
package io.elvero.enginesimulator.app

import java.util.UUID

/**
 * Rewarded lifecycle coordinator. It owns retained attempts,
 * callback ordering, budgets, active presentation coverage, and the prompt's
 * live cycle, while collaborators own consent, SDK loading, showing, tokens,
 * time, and callback handoff.
 */
class RewardedAdProviderCore(
    private val consent: AdConsentGateway,
    private val loader: RewardedAdLoader,
    private val timers: AdTimerScheduler,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val diagnostics: AdDiagnosticRecording = AdDiagnosticRecording.NONE,
) : RewardedEngineAdProvider {
    // Attempts kept for up to 90 seconds by retain so that a late EARNED callback is still
    // handled. handle and fail accept callbacks for members even after they stop being current.
    private val retained = mutableSetOf<Attempt>()
    // Attempts whose presentation has been requested and has not yet ended. A non-empty set is
    // what isAdCovering reports, and it blocks new shows, preloads and privacy options.
    private val covering = mutableSetOf<Attempt>()
    // The single attempt being prepared or shown. show refuses a second one while this is set, and
    // it is cleared on end, timeout or failure.
    private var current: Attempt? = null
    // The cached unit and the nowMs reading when it was loaded. discardExpiredPreload drops it
    // once PRELOAD_LIFETIME_MS has passed, so a unit loaded at 0 is discarded by any check at or
    // after 3,000,000 ms.
    private var preloadedUnit: RewardedAdUnit? = null
    private var preloadLoadedAtMs: Long? = null
    private var preloadExpiryTimer: AdTimerToken? = null
    // Set together with failedOperationId by failCycle, and cleared by setLoadStatus for any
    // status other than FAILED, so both are only non-null while the status is FAILED.
    private var preloadFailureState: AdPreloadFailure? = null
    private var failedOperationId: UUID? = null
    private var loadStatusState = RewardedAdLoadStatus.IDLE
    private var loadStatusListener: ((RewardedAdLoadStatus) -> Unit)? = null
    private var coveringListener: ((Boolean) -> Unit)? = null
    private var closed = false
    private var foreground = false
    // consentReady becomes true only from the prepare callback or the privacy-options restore.
    // consentRequested stops prepareConsent from starting a second preparation while one is
    // outstanding.
    private var consentReady = false
    private var consentRequested = false
    // Bumped for each preparation and when an expired budget abandons one, so the prepare callback
    // compares it with its captured value and ignores a stale completion.
    private var consentEpoch = 0L
    private var consentOperationId: UUID? = null
    // The budget is either running, with budgetTimer set and budgetDeadlineMs holding the nowMs
    // deadline, or paused, with budgetPausedRemainingMs holding the time left. budgetEpoch lets a
    // timer callback that already fired notice it was superseded.
    private var budgetEpoch = 0L
    private var budgetTimer: AdTimerToken? = null
    private var budgetDeadlineMs = 0L
    private var budgetPausedRemainingMs: Long? = null

    // True while running or paused, which keeps startBudgetIfNeeded from restarting a budget that
    // is only paused behind the consent surface.
    private val budgetActive: Boolean
        get() = budgetTimer != null || budgetPausedRemainingMs != null
    // Incremented by each load attempt and by cancelLoad, so the loader callback and retry timer
    // of an older attempt are dropped.
    private var loadEpoch = 0L
    private var loadOperationId: UUID? = null
    private var loadingUnit = false
    // Allows exactly one retry per loadUnit: the first null unit schedules a retry after 500 ms,
    // and a second null ends the load as a failure.
    private var loadRetried = false
    private var loadRetryTimer: AdTimerToken? = null
    // Whether a unit should be cached for later. It is cleared when a show begins and after every
    // failed cycle, so a failure does not trigger another automatic load until preload is called
    // again.
    private var preloadWanted = false
    private var privacyOptionsActive = false
    private var lastFailureWasConsentState = false
    private var requestsDenied = false
    // Set while an SDK or cockpit event is dispatched, so nested maybeStartPreload calls return
    // early. The finally blocks then run one preload check after the state has settled.
    private var processingSdkEvent = false
    // Invoked on every show call and every time the status is set to LOADING.
    private var suspendBanner: (() -> Unit)? = null

    init {
        // The budget does not run while the consent surface is visible.
        consent.setConsentSurfaceListener { covered ->
            if (covered) pauseBudget() else resumeBudget()
        }
    }

    override fun setBannerSuspensionListener(listener: (() -> Unit)?) {
        suspendBanner = listener
    }

    // Requires the app to be in the foreground and consent to be prepared and permitting requests.
    // It also requires that no privacy form, load, current attempt or covering presentation is
    // active. A LOADING status set while waiting for consent blocks it too, even though
    // loadingUnit is false then.
    override val bannerAllowed: Boolean
        get() = !closed && foreground && consentReady && consent.canRequestAds && !privacyOptionsActive &&
            !loadingUnit && loadStatus != RewardedAdLoadStatus.LOADING &&
            current == null && !isAdCovering
    override val adRequestsDenied: Boolean
        get() = requestsDenied

    override val lastFailureWasConsent: Boolean
        get() = lastFailureWasConsentState

    override val preloadFailure: AdPreloadFailure?
        get() = preloadFailureState

    override val isConsentCovering: Boolean
        get() = consent.consentSurfaceVisible

    override val isAdCovering: Boolean
        get() = covering.isNotEmpty()

    override val loadStatus: RewardedAdLoadStatus
        get() = loadStatusState

    // Invokes the new listener once with the present status so it starts in sync. Later calls come
    // only from real transitions in setLoadStatus.
    override fun setLoadStatusChangedListener(listener: ((RewardedAdLoadStatus) -> Unit)?) {
        loadStatusListener = listener
        listener?.invoke(loadStatusState)
    }

    // Reports the current covering state immediately. Afterwards setCovering calls the listener
    // only when the set switches between empty and non-empty.
    override fun setCoveringChangedListener(listener: ((Boolean) -> Unit)?) {
        coveringListener = listener
        listener?.invoke(isAdCovering)
    }

    override val privacyOptionsRequired: Boolean
        get() = consent.privacyOptionsRequired

    // Consent preparation is skipped while the status is FAILED, so simply returning to the app
    // does not restart a failed cycle. prepareConsent returns at once if a preparation was already
    // requested.
    override fun onForeground() {
        if (closed) return
        foreground = true
        if (loadStatus != RewardedAdLoadStatus.FAILED) prepareConsent()

        // A unit that arrived while the app was in the background is shown on a zero-delay timer
        // rather than inline. The rest of this method therefore finishes first, and
        // presentWaitingUnit re-checks foreground and current state when it runs.
        current?.takeIf { it.waitingUnit != null }?.let { attempt ->
            timers.after(0) { presentWaitingUnit(attempt) }
        }
        maybeStartPreload()
    }

    // The unit's age is measured from when showUnit parked it. At or beyond 50 minutes the unit is
    // detached and the attempt fails instead of presenting an expired ad.
    private fun presentWaitingUnit(attempt: Attempt) {
        if (closed || !foreground || current !== attempt) return
        attempt.waitingUnit?.also { unit ->
            attempt.waitingUnit = null
            if (nowMs() - attempt.waitingUnitLoadedAtMs >= PRELOAD_LIFETIME_MS) {
                unit.detach()
                fail(attempt, RewardedAdEvent.Failed)
            } else {
                showUnit(attempt, unit)
            }
        }
    }

    // Only clears the flag. Loads and budgets keep running, and showUnit parks any unit that
    // arrives while the app is in the background.
    override fun onBackground() {
        foreground = false
    }

    // Does nothing after a failed cycle, so a failure stays until preloadForPrompt or the privacy
    // options retry it.
    override fun preload() {
        if (closed || loadStatus == RewardedAdLoadStatus.FAILED) return
        preloadWanted = true
        if (!consentRequested) prepareConsent()
        maybeStartPreload()
    }

    // Outside the FAILED state this is an ordinary preload. From FAILED it retries only in the
    // foreground with consent already granted, tagging the load PROMPT_OPEN. If the retry fails
    // synchronously, preloadWanted is cleared so the failure is not retried again automatically.
    override fun preloadForPrompt() {
        if (closed) return
        if (loadStatus != RewardedAdLoadStatus.FAILED) {
            preload()
            return
        }
        if (!foreground || !consentReady || !consent.canRequestAds) return

        preloadWanted = true
        maybeStartPreload(AdLoadTrigger.PROMPT_OPEN)
        if (loadStatus == RewardedAdLoadStatus.FAILED) preloadWanted = false
    }

    // Records the diagnostic against the operation that caused the failed cycle, when failCycle
    // was given one.
    override fun preloadFailureShown() {
        if (closed || loadStatus != RewardedAdLoadStatus.FAILED) return
        failedOperationId?.let { operationId ->
            diagnostics.recordSafely(AdDiagnosticEvent.PROMPT_PRELOAD_FAILED_SHOWN, operationId)
        }
    }

    // Only cancels an attempt that has not yet requested presentation. A unit parked while in the
    // background moves into the cache if the cache is empty, keeping its original load time so its
    // 50-minute lifetime is not reset. Otherwise the release inside fail detaches it.
    override fun cancelBeforeShow() {
        val attempt = current?.takeUnless { it.requestedPresentation } ?: return
        attempt.waitingUnit?.takeIf { preloadedUnit == null }?.let { unit ->
            attempt.waitingUnit = null
            cache(unit, attempt.waitingUnitLoadedAtMs)
        }
        fail(attempt, RewardedAdEvent.Cancelled)
    }

    // Releases every rewarded attempt, whether current, retained or still covering, and marks each
    // as ended. Unrewarded attempts are left to their own timers.
    override fun confirmClosed() {
        current?.takeIf { it.rewarded }?.let { attempt ->
            current = null
            attempt.ended = true
            release(attempt)
        }
        (retained + covering).filter { it.rewarded }.toSet().forEach { attempt ->
            attempt.ended = true
            release(attempt)
        }
        maybeStartPreload()
    }

    // Input reaching the cockpit means the ad no longer covers it, so each covering attempt that
    // has started or settled is ended as if dismissed. Attempts whose presentation was requested
    // but never started are left to the 35-second start timer. The list copy is needed because
    // endPresentation removes items from covering during the loop.
    override fun cockpitReceivedInput() {
        if (closed || !foreground) return
        processingSdkEvent = true
        try {
            covering.toList().filter { it.started || it.settled }.forEach { attempt ->
                diagnostics.recordSafely(
                    AdDiagnosticEvent.PROVIDER_COCKPIT_RETURN,
                    attempt.diagnosticId,
                )
                endPresentation(attempt)
            }
        } finally {
            processingSdkEvent = false
            maybeStartPreload()
        }
    }

    // Tears down everything ad-related before the form appears: it drops the cache, cancels any
    // load and its budget, and cancels an unpresented attempt. It holds the status at LOADING so
    // bannerAllowed stays false.
    override fun showPrivacyOptions() {
        if (closed || !foreground || privacyOptionsActive || isAdCovering || !consent.privacyOptionsRequired) return
        privacyOptionsActive = true
        preloadedUnit?.detach()
        preloadedUnit = null
        clearPreloadExpiry()
        cancelLoad()
        current?.takeIf { !it.requestedPresentation }?.let { fail(it, RewardedAdEvent.Cancelled) }
        setLoadStatus(RewardedAdLoadStatus.LOADING)
        // Takes effect at most once, because it clears privacyOptionsActive. It marks consent
        // ready without a new prepare, recomputes requestsDenied and requests a fresh preload
        // tagged PRIVACY_OPTIONS. It also runs when showing the form throws.
        val restore = {
            if (!closed && privacyOptionsActive) {
                privacyOptionsActive = false
                consentReady = true
                requestsDenied = !consent.canRequestAds
                preloadWanted = true
                setLoadStatus(RewardedAdLoadStatus.IDLE)
                maybeStartPreload(AdLoadTrigger.PRIVACY_OPTIONS)
            }
        }
        try {
            consent.showPrivacyOptions(restore)
        } catch (_: Exception) {
            restore()
        }
    }

    override fun show(onEvent: (RewardedAdEvent) -> Unit) {
        show(UUID.randomUUID(), onEvent)
    }

    // Failed is emitted synchronously, without creating an attempt, when another attempt is
    // current or covering, or when the app is in the background, closed or showing privacy
    // options. The banner is suspended before that check on every call.
    override fun show(attemptId: UUID, onEvent: (RewardedAdEvent) -> Unit) {
        lastFailureWasConsentState = false
        suspendBanner?.invoke()
        if (closed || !foreground || privacyOptionsActive || current != null || covering.isNotEmpty()) {
            emit(onEvent, RewardedAdEvent.Failed)
            return
        }

        val attempt = Attempt(attemptId, onEvent)
        current = attempt
        // Diagnostics link the new attempt to a consent or load operation already in flight, since
        // that operation, not a new one, will serve it.
        if (!consentReady) consentOperationId?.let { diagnostics.linkSafely(attemptId, it) }
        if (loadingUnit) loadOperationId?.let { diagnostics.linkSafely(attemptId, it) }
        // Clear a stale ready flag so the preparation below re-checks
        // permission before loading starts.
        preloadWanted = false
        // If consent was ready but no longer permits requests, both flags are reset so
        // prepareConsent runs again instead of failing on stale state.
        if (consentReady && !consent.canRequestAds) {
            consentRequested = false // force a fresh in-process consent prepare
            consentReady = false
        }
        if (!consentRequested) prepareConsent()

        // With consent ready the attempt begins immediately. Otherwise it waits for the prepare
        // callback under the budget, so the wait cannot exceed 60 seconds. The current check
        // covers the case where prepareConsent failed synchronously and already settled the
        // attempt.
        if (consentReady) beginIfPermitted(attempt) else if (current === attempt) startBudgetIfNeeded()
    }

    // The callback is ignored after close, or when a newer preparation or a budget expiry has
    // bumped the epoch. Otherwise it marks consent ready, lets the current attempt proceed and
    // resumes any wanted preload. requestsDenied is set only when requests are refused and the
    // consent update itself did not fail.
    private fun prepareConsent() {
        if (consentRequested) return
        consentRequested = true
        consentEpoch += 1
        // Callbacks from an older preparation are ignored.
        val epoch = consentEpoch
        val operationId = UUID.randomUUID()
        consentOperationId = operationId
        current?.let { diagnostics.linkSafely(it.diagnosticId, operationId) }
        try {
            consent.prepare(operationId) {
                if (closed || epoch != consentEpoch) return@prepare
                consentReady = true
                requestsDenied = !consent.canRequestAds && !consent.consentUpdateFailed
                current?.let { beginIfPermitted(it) }
                maybeStartPreload()
            }
        } catch (error: Exception) {
            // A throwing prepare resets both consent flags so a later call can try again. It also
            // ends the budget, turns a wanted preload into a CONSENT failed cycle and fails the
            // current attempt.
            val failure = error as? AdOperationException
            diagnostics.recordFailureSafely(
                operationId,
                AdFailureDetails(stage = failure?.stage ?: AdFailureStage.CONSENT_UPDATE, kind = AdFailureKind.EXCEPTION),
            )
            try {
                consent.abandonPreparation()
            } catch (_: Exception) {
                // Best effort.
            }
            consentRequested = false
            consentReady = false
            endBudget()
            if (preloadWanted) {
                preloadWanted = false
                failCycle(AdPreloadFailure.CONSENT, operationId)
            }
            current?.let { fail(it, RewardedAdEvent.Failed) }
        }
    }

    // Re-checks permission through AdConsentState at the moment the attempt begins, and a refusal
    // fails it while recording whether consent was the reason. Otherwise an unexpired cached unit
    // is used at once and the status returns to IDLE. If there is no cached unit, a load tagged
    // SHOW starts unless one is already running, and the loader callback hands its result to this
    // attempt.
    private fun beginIfPermitted(attempt: Attempt) {
        if (current !== attempt || attempt.requestedPresentation) return
        val state = AdConsentState(
            canRequestAds = consent.canRequestAds,
            foreground = foreground,
            privacyOptionsRequired = consent.privacyOptionsRequired,
        )
        if (!state.mayRequestReward) {
            lastFailureWasConsentState = !consent.canRequestAds
            fail(attempt, RewardedAdEvent.Failed)
            return
        }
        discardExpiredPreload()
        preloadedUnit?.let { unit ->
            preloadedUnit = null
            clearPreloadExpiry()
            setLoadStatus(RewardedAdLoadStatus.IDLE)
            showUnit(attempt, unit)
        } ?: run { if (!loadingUnit) loadUnit(AdLoadTrigger.SHOW) }
    }

    // A unit arriving for a stale attempt is detached, and one arriving while in the background is
    // parked on the attempt with its arrival time for presentWaitingUnit. Otherwise presentation
    // is requested and covering begins. A 35-second start timer then times the attempt out if no
    // SHOWN, IMPRESSION or EARNED callback arrives.
    private fun showUnit(attempt: Attempt, unit: RewardedAdUnit) {
        if (closed || current !== attempt) {
            unit.detach()
            return
        }
        if (!foreground) {
            attempt.waitingUnit = unit
            attempt.waitingUnitLoadedAtMs = nowMs()
            return
        }
        attempt.unit = unit
        attempt.requestedPresentation = true
        attempt.startTimer = timers.after(35_000L) {
            if (current === attempt && !attempt.started) timeout(attempt)
        }
        setCovering(attempt, true)
        emit(attempt.onEvent, RewardedAdEvent.ShowRequested)
        // The ShowRequested callback may itself cancel or end the attempt, and in that case the
        // unit is released and never shown.
        if (current !== attempt || attempt.ended) {
            release(attempt)
            return
        }
        try {
            unit.configureDiagnostics(attempt.diagnosticId, diagnostics)
            unit.show { sdkEvent -> handle(attempt, sdkEvent) }
        } catch (error: Exception) {
            // A throw from configuring or showing the unit is recorded as a presentation
            // exception, and the attempt fails with FailedToShow.
            diagnostics.recordFailureSafely(
                attempt.diagnosticId,
                AdFailureDetails(stage = AdFailureStage.PRESENTATION, kind = AdFailureKind.EXCEPTION),
            )
            fail(attempt, RewardedAdEvent.FailedToShow)
        }
    }

    // Loads only when a preload is wanted and nothing else occupies the provider: no attempt,
    // cover, cache, load, privacy form or SDK dispatch in progress. Without consent it only shows
    // LOADING under the budget and waits for the prepare callback to call back in. If consent
    // refuses requests, the cycle ends as a CONSENT failure.
    private fun maybeStartPreload(trigger: AdLoadTrigger = AdLoadTrigger.PRELOAD) {
        discardExpiredPreload()
        if (!preloadWanted || closed || !foreground || privacyOptionsActive ||
            processingSdkEvent || current != null || covering.isNotEmpty() || preloadedUnit != null || loadingUnit
        ) {
            return
        }
        if (!consentReady) {
            setLoadStatus(RewardedAdLoadStatus.LOADING)
            startBudgetIfNeeded()
            return
        }
        if (!consent.canRequestAds) {
            preloadWanted = false
            endBudget()
            failCycle(AdPreloadFailure.CONSENT, consentOperationId)
            return
        }
        loadUnit(trigger)
    }

    // Starts a load cycle: it resets the single retry, shows LOADING, starts the shared budget if
    // none is active and issues the first loader request.
    private fun loadUnit(trigger: AdLoadTrigger) {
        if (loadingUnit || closed) return
        loadingUnit = true
        loadRetried = false
        setLoadStatus(RewardedAdLoadStatus.LOADING)
        startBudgetIfNeeded()
        startLoadAttempt(trigger)
    }

    // Bumping the epoch makes any outstanding loader callback or retry timer discard its result,
    // and the budget ends as well.
    private fun cancelLoad() {
        loadRetryTimer?.cancel()
        loadRetryTimer = null
        loadEpoch += 1
        loadingUnit = false
        endBudget()
    }

    // If the consent surface is already visible, the budget starts paused with the full 60 seconds
    // and is scheduled once the surface hides.
    private fun startBudgetIfNeeded() {
        if (closed || budgetActive) return
        budgetEpoch += 1
        if (consent.consentSurfaceVisible) {
            budgetPausedRemainingMs = LOAD_BUDGET_MS
        } else {
            scheduleBudget(LOAD_BUDGET_MS)
        }
    }

    // The callback checks both the epoch and that the timer is still set, so a timer cancelled by
    // pause or end does nothing even if it fires.
    private fun scheduleBudget(remainingMs: Long) {
        val epoch = budgetEpoch
        budgetDeadlineMs = nowMs() + remainingMs
        budgetTimer = timers.after(remainingMs) {
            if (epoch != budgetEpoch || budgetTimer == null) return@after
            budgetExpired()
        }
    }

    // Stores the time left, floored at zero. For example, a deadline of 70,000 read at 52,000
    // keeps 18,000 ms for resumeBudget.
    private fun pauseBudget() {
        val token = budgetTimer ?: return
        token.cancel()
        budgetTimer = null
        budgetPausedRemainingMs = (budgetDeadlineMs - nowMs()).coerceAtLeast(0)
    }

    private fun resumeBudget() {
        val remainingMs = budgetPausedRemainingMs ?: return
        budgetPausedRemainingMs = null
        scheduleBudget(remainingMs)
    }

    // Clears both the running and paused states and bumps the epoch, so the next
    // startBudgetIfNeeded starts a fresh 60 seconds.
    private fun endBudget() {
        budgetEpoch += 1
        budgetTimer?.cancel()
        budgetTimer = null
        budgetPausedRemainingMs = null
    }

    // Ends the budget only once no load, attempt or LOADING status still depends on it.
    private fun settleBudgetIfIdle() {
        if (!loadingUnit && current == null && loadStatus != RewardedAdLoadStatus.LOADING) endBudget()
    }

    // The cause is judged by what was still pending. An active load, or consent that was ready,
    // makes it an OTHER failure tied to that operation. Waiting on consent makes it a CONSENT
    // failure and abandons the preparation, so a later call prepares again. An unpresented attempt
    // times out after a load, and otherwise fails as a consent timeout.
    private fun budgetExpired() {
        val hadActiveLoad = loadingUnit
        cancelLoad()
        preloadWanted = false
        if (hadActiveLoad || consentReady) {
            failCycle(AdPreloadFailure.OTHER, if (hadActiveLoad) loadOperationId else consentOperationId)
        } else {
            failCycle(AdPreloadFailure.CONSENT, consentOperationId)
        }
        if (!hadActiveLoad && !consentReady) {
            consentEpoch += 1
            consentRequested = false
            consent.abandonPreparation()
        }
        current?.takeUnless { it.requestedPresentation }?.let { attempt ->
            if (hadActiveLoad) {
                timeout(attempt)
            } else {
                diagnostics.recordFailureSafely(
                    attempt.diagnosticId,
                    AdFailureDetails(stage = AdFailureStage.CONSENT_UPDATE, kind = AdFailureKind.TIMEOUT),
                )
                lastFailureWasConsentState = true
                fail(attempt, RewardedAdEvent.Failed)
            }
        }
    }

    // Each try captures its own epoch, and the loader callback detaches a unit whose epoch is
    // stale or that arrived after close. A first null result schedules one retry after 500 ms,
    // which runs only if the same load is still active.
    private fun startLoadAttempt(trigger: AdLoadTrigger) {
        val epoch = ++loadEpoch
        val operationId = UUID.randomUUID()
        loadOperationId = operationId
        current?.let { diagnostics.linkSafely(it.diagnosticId, operationId) }
        diagnostics.recordLoadStartedSafely(operationId, trigger)
        try {
            loader.loadClassified(operationId) { unit, noInventory ->
                if (unit != null) diagnostics.recordLoadSucceededSafely(operationId)
                if (epoch != loadEpoch || closed) {
                    unit?.detach()
                    return@loadClassified
                }
                if (unit == null && !loadRetried) {
                    loadRetried = true
                    loadRetryTimer = timers.after(LOAD_RETRY_DELAY_MS) {
                        loadRetryTimer = null
                        if (epoch == loadEpoch && loadingUnit && !closed) startLoadAttempt(AdLoadTrigger.RETRY)
                    }
                    return@loadClassified
                }

                // A final result ends the load and its budget. A failure is classified as
                // NO_INVENTORY or OTHER and fails an unpresented attempt with the matching event.
                loadingUnit = false
                endBudget()
                if (unit == null) {
                    preloadWanted = false
                    failCycle(
                        if (noInventory) AdPreloadFailure.NO_INVENTORY else AdPreloadFailure.OTHER,
                        operationId,
                    )
                    val failure = if (noInventory) RewardedAdEvent.NoInventory else RewardedAdEvent.Failed
                    current?.takeUnless { it.requestedPresentation }?.let { fail(it, failure) }
                    return@loadClassified
                }

                // A unit goes to the current attempt if that attempt has not begun presenting or
                // settled. Otherwise it goes into the cache when a preload is wanted and nothing
                // covers the screen, and in all other cases it is detached.
                val waiting = current?.takeIf { !it.requestedPresentation && !it.settled }
                when {
                    waiting != null -> {
                        setLoadStatus(RewardedAdLoadStatus.IDLE)
                        showUnit(waiting, unit)
                    }
                    preloadWanted && covering.isEmpty() -> cache(unit, nowMs())
                    else -> {
                        unit.detach()
                        setLoadStatus(RewardedAdLoadStatus.IDLE)
                    }
                }
            }
        } catch (error: Exception) {
            // A synchronous loader throw ends the cycle the same way as a final null result,
            // unless a newer load has already replaced this one.
            if (epoch != loadEpoch) return
            diagnostics.recordFailureSafely(
                operationId,
                AdFailureDetails(stage = (error as? AdOperationException)?.stage ?: AdFailureStage.LOAD, kind = AdFailureKind.EXCEPTION),
            )
            loadingUnit = false
            endBudget()
            preloadWanted = false
            failCycle(AdPreloadFailure.OTHER, operationId)
            current?.takeUnless { it.requestedPresentation }?.let { fail(it, RewardedAdEvent.Failed) }
        }
    }

    // The expiry timer is set to the lifetime left from loadedAtMs, so a unit loaded 10 minutes
    // ago expires after 40 more. When the timer fires for the same unit, it discards the unit and
    // loads a replacement tagged EXPIRY_REFRESH.
    private fun cache(unit: RewardedAdUnit, loadedAtMs: Long) {
        clearPreloadExpiry()
        preloadedUnit = unit
        preloadLoadedAtMs = loadedAtMs
        val delay = (PRELOAD_LIFETIME_MS - (nowMs() - loadedAtMs)).coerceAtLeast(0)
        preloadExpiryTimer = timers.after(delay) {
            if (preloadedUnit !== unit) return@after
            discardExpiredPreload()
            maybeStartPreload(AdLoadTrigger.EXPIRY_REFRESH)
        }
        setLoadStatus(RewardedAdLoadStatus.READY)
    }

    // The failure cause and operation are stored before the status change, so the listener already
    // sees them.
    private fun failCycle(cause: AdPreloadFailure, operationId: UUID?) {
        preloadFailureState = cause
        failedOperationId = operationId
        setLoadStatus(RewardedAdLoadStatus.FAILED)
    }

    // Clearing the failure details and suspending the banner happen even when the status does not
    // change. The listener fires only on an actual change.
    private fun setLoadStatus(status: RewardedAdLoadStatus) {
        if (status == RewardedAdLoadStatus.LOADING) suspendBanner?.invoke()
        if (status != RewardedAdLoadStatus.FAILED) {
            preloadFailureState = null
            failedOperationId = null
        }
        if (loadStatusState == status) return
        loadStatusState = status
        loadStatusListener?.invoke(status)
    }

    private fun clearPreloadExpiry() {
        preloadLoadedAtMs = null
        preloadExpiryTimer?.cancel()
        preloadExpiryTimer = null
    }

    // Called before the cache is used or replaced, so an ad past its 50-minute lifetime is never
    // shown even if its timer has not fired yet.
    private fun discardExpiredPreload() {
        val loadedAt = preloadLoadedAtMs ?: return
        if (nowMs() - loadedAt < PRELOAD_LIFETIME_MS) return
        preloadedUnit?.detach()
        preloadedUnit = null
        clearPreloadExpiry()
        setLoadStatus(RewardedAdLoadStatus.IDLE)
    }

    // Every SDK event is recorded first, then acted on only if the attempt is still current,
    // retained or covering. EARNED after retention expired is only recorded, and a repeat EARNED
    // is recorded as a duplicate, so EarnedReward is emitted at most once per attempt. A reward
    // that arrives after the attempt ended releases it.
    private fun handle(attempt: Attempt, event: RewardedAdSdkEvent) {
        diagnostics.recordSafely(
            when (event) {
                RewardedAdSdkEvent.SHOWN -> AdDiagnosticEvent.PROVIDER_SHOWN
                RewardedAdSdkEvent.IMPRESSION -> AdDiagnosticEvent.PROVIDER_IMPRESSION
                RewardedAdSdkEvent.EARNED -> AdDiagnosticEvent.PROVIDER_REWARD
                RewardedAdSdkEvent.DISMISSED -> AdDiagnosticEvent.PROVIDER_DISMISSED
                RewardedAdSdkEvent.FAILED_TO_SHOW -> AdDiagnosticEvent.PROVIDER_FAILED
            },
            attempt.diagnosticId,
        )
        if (closed || (current !== attempt && attempt !in retained && attempt !in covering)) return
        processingSdkEvent = true
        try {
            when (event) {
                RewardedAdSdkEvent.SHOWN -> {
                    startIfNeeded(attempt)
                    emit(attempt.onEvent, RewardedAdEvent.Shown)
                }
                RewardedAdSdkEvent.IMPRESSION -> {
                    startIfNeeded(attempt)
                    emit(attempt.onEvent, RewardedAdEvent.Impression)
                }
                RewardedAdSdkEvent.EARNED -> {
                    when {
                        attempt.lateExpired -> diagnostics.recordSafely(
                            AdDiagnosticEvent.PROVIDER_REWARD_EXPIRED,
                            attempt.diagnosticId,
                        )
                        else -> {
                            startIfNeeded(attempt)
                            if (attempt.rewarded) {
                                diagnostics.recordSafely(
                                    AdDiagnosticEvent.PROVIDER_REWARD_DUPLICATE,
                                    attempt.diagnosticId,
                                )
                            } else {
                                attempt.rewarded = true
                                diagnostics.recordSafely(
                                    AdDiagnosticEvent.PROVIDER_REWARD_FORWARDED,
                                    attempt.diagnosticId,
                                )
                                emit(attempt.onEvent, RewardedAdEvent.EarnedReward)
                                if (attempt.ended) release(attempt)
                            }
                        }
                    }
                }
                RewardedAdSdkEvent.DISMISSED -> endPresentation(attempt)
                RewardedAdSdkEvent.FAILED_TO_SHOW -> fail(attempt, RewardedAdEvent.FailedToShow)
            }
        } finally {
            processingSdkEvent = false
            maybeStartPreload()
        }
    }

    // The first sign of presentation replaces the 35-second start deadline with a 120-second
    // finish deadline, unless the attempt has already settled.
    private fun startIfNeeded(attempt: Attempt) {
        if (attempt.started) return
        attempt.started = true
        attempt.startTimer?.cancel()
        attempt.startTimer = null
        if (!attempt.settled) {
            attempt.finishTimer = timers.after(120_000L) {
                if (current === attempt) timeout(attempt)
            }
        }
    }

    // Runs once per attempt. It emits VerifiedRewardedClose if a reward was earned and Dismissed
    // otherwise, then releases the attempt or retains it.
    private fun endPresentation(attempt: Attempt) {
        if (attempt.ended) return
        attempt.ended = true
        setCovering(attempt, false)
        attempt.cancelDeadlines()
        if (current === attempt) current = null
        attempt.settled = true
        emit(
            attempt.onEvent,
            if (attempt.rewarded) {
                RewardedAdEvent.VerifiedRewardedClose
            } else {
                RewardedAdEvent.Dismissed
            },
        )
        if (attempt.rewarded || attempt.lateExpired) {
            release(attempt)
        } else {
            // Keep the attempt for a while so a late reward callback is still delivered.
            retain(attempt)
        }
    }

    // Only the current, unsettled attempt times out. The diagnostic phase follows how far it got:
    // LOAD before presentation was requested, PRESENTATION_START before any SDK sign of
    // presentation, and PRESENTATION_FINISH after that. An attempt holding a unit is retained
    // rather than released, so a late SDK callback can still reach it.
    private fun timeout(attempt: Attempt) {
        if (current !== attempt || attempt.settled) return
        if (!attempt.rewarded) {
            diagnostics.recordFailureSafely(
                attempt.diagnosticId,
                AdFailureDetails(
                    stage = if (attempt.requestedPresentation) {
                        AdFailureStage.PRESENTATION
                    } else {
                        AdFailureStage.LOAD
                    },
                    kind = AdFailureKind.TIMEOUT,
                    timeoutPhase = when {
                        !attempt.requestedPresentation -> AdTimeoutPhase.LOAD
                        !attempt.started -> AdTimeoutPhase.PRESENTATION_START
                        else -> AdTimeoutPhase.PRESENTATION_FINISH
                    },
                    hostLifecycle = if (foreground) AdHostLifecycle.FOREGROUND else AdHostLifecycle.BACKGROUND,
                    presentationState = if (covering.contains(attempt)) {
                        AdPresentationState.COVERING
                    } else {
                        AdPresentationState.NOT_COVERING
                    },
                ),
            )
        }
        attempt.settled = true
        attempt.cancelDeadlines()
        current = null
        emit(attempt.onEvent, RewardedAdEvent.TimedOut)
        if (attempt.unit != null) retain(attempt) else release(attempt)
        settleBudgetIfIdle()
        maybeStartPreload()
    }

    private fun fail(attempt: Attempt, event: RewardedAdEvent) {
        // A current or retained attempt is settled fully: it is ended and uncovered, current is
        // cleared, the event is emitted and the attempt is released.
        when {
            current !== attempt && attempt !in retained -> {
                // An attempt that is neither current nor retained is only
                // settled here while it still covers the screen.
                if (attempt in covering) {
                    attempt.ended = true
                    setCovering(attempt, false)
                    emit(attempt.onEvent, event)
                    release(attempt)
                    maybeStartPreload()
                }
                return
            }
        }
        attempt.settled = true
        attempt.ended = true
        setCovering(attempt, false)
        attempt.cancelDeadlines()
        if (current === attempt) current = null
        settleBudgetIfIdle()
        emit(attempt.onEvent, event)
        release(attempt)
        maybeStartPreload()
    }

    // Adding the same attempt twice keeps the first timer. After 90 seconds the attempt is marked
    // lateExpired, so later EARNED callbacks are only recorded, and it is released if its
    // presentation has already ended.
    private fun retain(attempt: Attempt) {
        if (!retained.add(attempt)) return
        attempt.retentionTimer = timers.after(90_000L) {
            attempt.lateExpired = true
            diagnostics.recordSafely(
                AdDiagnosticEvent.PROVIDER_RETENTION_EXPIRED,
                attempt.diagnosticId,
            )
            retained.remove(attempt)
            attempt.retentionTimer = null
            if (attempt.ended) release(attempt)
        }
    }

    // Detaches any parked or shown unit and cancels every timer. It does not touch current, which
    // callers clear themselves.
    private fun release(attempt: Attempt) {
        attempt.waitingUnit?.detach()
        attempt.waitingUnit = null
        retained.remove(attempt)
        setCovering(attempt, false)
        attempt.retentionTimer?.cancel()
        attempt.retentionTimer = null
        attempt.cancelDeadlines()
        attempt.unit?.detach()
        attempt.unit = null
    }

    // Cannot be undone. Every entry point checks closed, attempts and the cache are released
    // without emitting events, and both listeners are dropped.
    override fun close() {
        if (closed) return
        closed = true
        privacyOptionsActive = false
        current?.let { release(it) }
        current = null
        retained.toList().forEach(::release)
        covering.toList().forEach(::release)
        preloadedUnit?.detach()
        preloadedUnit = null
        clearPreloadExpiry()
        cancelLoad()
        coveringListener = null
        loadStatusListener = null
    }

    // The listener hears only about transitions between no cover and some cover, not about each
    // attempt added or removed.
    private fun setCovering(attempt: Attempt, active: Boolean) {
        val beforeCovering = isAdCovering
        if (active) covering.add(attempt) else covering.remove(attempt)
        if (isAdCovering != beforeCovering) coveringListener?.invoke(isAdCovering)
    }

    private fun emit(callback: (RewardedAdEvent) -> Unit, event: RewardedAdEvent) {
        try {
            callback(event)
        } catch (_: Exception) {
            // Foreign callback defects are contained at this bridge boundary.
        }
    }

    // Per-show state. requestedPresentation, started, settled and ended only ever become true.
    // settled means the outcome event has been emitted, and ended means presentation is over.
    private class Attempt(
        val diagnosticId: UUID,
        val onEvent: (RewardedAdEvent) -> Unit,
    ) {
        var unit: RewardedAdUnit? = null
        var waitingUnit: RewardedAdUnit? = null
        var waitingUnitLoadedAtMs = 0L
        var started = false
        var startTimer: AdTimerToken? = null
        var finishTimer: AdTimerToken? = null
        var rewarded = false
        var lateExpired = false
        var requestedPresentation = false
        var settled = false
        var ended = false
        var retentionTimer: AdTimerToken? = null

        /**
         * Cancels the start and finish deadlines but not the retention timer, which release
         * handles.
         */
        fun cancelDeadlines() {
            startTimer?.cancel()
            startTimer = null
            finishTimer?.cancel()
            finishTimer = null
        }
    }

    private companion object {
        /**
         * The cache lifetime is 50 minutes, the single load retry waits 500 ms, and the shared
         * budget for consent and loading is 60 seconds.
         */
        const val PRELOAD_LIFETIME_MS = 50L * 60L * 1_000L
        const val LOAD_RETRY_DELAY_MS = 500L
        const val LOAD_BUDGET_MS = 60_000L
    }
}
