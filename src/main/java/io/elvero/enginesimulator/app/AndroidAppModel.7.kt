package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.SimClockTrace
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.persistence.EngineConfirmation
import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidAppModel
internal constructor(
        private val cockpit: CockpitModel,
        private val catalog: EscoreCatalog,
        internal val rememberConfirmed: suspend (LastConfirmedEngine) -> Boolean,
        private val audio: NativeAudioRuntime?,
        private val rewardedAdProvider: RewardedEngineAdProvider?,
        private val adClockMs: () -> Long,
        private val wallNowMs: () -> Double,
        private val diagnostics: AdDiagnosticRecording,
        private val rewardPolicy: RewardAttemptPolicy,
        private val rewardScope: CoroutineScope,
        private val input: CockpitDispatcher,
) : AutoCloseable {
    private var leverWrite: Job? = null
    private var driveWrite: Job? = null
    private var clutchWrite: Job? = null

    private var pauseOverlay = false
    private var pauseRestoring = false

    private var reviewPrompt: AndroidReviewPrompt? = null
    private var activeReward: ActiveRewardAttempt? = null
    private var deferredRewardToast: Int? = null
    private var awaitingAdResult = false
    private var promptShowsPreloadFailure = false

    // Each write waits for the previous write of the same kind to finish.
    private fun persistLever(write: suspend () -> Boolean) {
        // The previous job is captured before the field is replaced, so the new write joins the
        // earlier one rather than itself.
        val previous = leverWrite
        leverWrite =
                rewardScope.launch {
                    previous?.join()
                    // A write that reports false releases the throttle instead of leaving it set.
                    if (!write()) cockpit.releaseThrottle()
                }
    }
    private fun persistDrive(write: suspend () -> Boolean) {
        val previous = driveWrite
        driveWrite =
                rewardScope.launch {
                    previous?.join()
                    if (!write()) cockpit.releaseSimType()
                }
    }
    private fun persistClutch(write: suspend () -> Boolean) {
        val previous = clutchWrite
        clutchWrite =
                rewardScope.launch {
                    previous?.join()
                    if (!write()) cockpit.releaseClutch()
                }
    }

    private fun promptLoadStatusChanged(status: RewardedAdLoadStatus) {
        val provider = rewardedAdProvider ?: return
        // Load changes only matter while the prompt is open for an engine and no attempt has
        // started.
        if (rewardDialogPhase != RewardDialogPhase.PROMPT || pendingEngine == null || activeReward != null) {
            return
        }
        when (status) {
            RewardedAdLoadStatus.FAILED -> {
                val failure = provider.preloadFailure ?: return
                // A failure already on the prompt is not reported again, and NO_INVENTORY is never
                // shown as a prompt failure.
                if (adFailed || failure == AdPreloadFailure.NO_INVENTORY) return
                adFailed = true
                setAdConsentFailed(failure == AdPreloadFailure.CONSENT)
                promptShowsPreloadFailure = true
                provider.preloadFailureShown()
            }
            // A new load after a shown preload failure clears that failure from the prompt.
            RewardedAdLoadStatus.LOADING ->
                    if (promptShowsPreloadFailure) {
                        promptShowsPreloadFailure = false
                        adFailed = false
                        setAdConsentFailed(false)
                    }
            else -> Unit
        }
    }

    private fun hasStartAccess(): Boolean {
        // An engine index outside the catalog grants no start access.
        val engine = catalog.engines.getOrNull(cockpit.display.engine) ?: return false
        // The default engine always has access; other engines need to be the active-use engine or
        // hold a pass that is active at the current wall time.
        return engine.id == catalog.defaultEngine.id ||
                activeUseEngine == engine.id ||
                enginePasses.active(engine.key, wallNowMs())
    }

    private fun refreshStartAccess() {
        needsStartReward = !hasStartAccess()
    }

    private fun invalidateActiveReward(
            reason: AdDiagnosticEvent = AdDiagnosticEvent.INVALIDATED_SELECTION
    ) {
        deferredRewardToast = null
        activeReward?.let {
            recordSafely(diagnostics, reason, it.diagnosticId)
            rewardPolicy.invalidate(it.token)
            it.cancelTimers()
            // The provider is asked to cancel only while the ad has not yet been requested to
            // show.
            if (!it.showRequested) rewardedAdProvider?.cancelBeforeShow()
        }
        activeReward = null
        awaitingAdResult = false
        releaseSoundHold()
        updateAdPending()
    }

    fun selectEngine(engine: Int) {
        checkOpen()
        // UNDISPATCHED runs requestEngine on the caller up to its first suspension, so the engine
        // switch happens before this returns.
        rewardScope.launch(start = CoroutineStart.UNDISPATCHED) { requestEngine(engine) }
    }

    fun showPrivacyOptions() {
        checkOpen()
        if (privacyOptionsRequired) rewardedAdProvider?.showPrivacyOptions()
    }

    suspend fun requestEngine(engine: Int) {
        checkOpen()
        if (!engineReady || rewardDialogVisible) return
        val requested = catalog.engines.getOrNull(engine) ?: return
        // A display engine outside the catalog is treated as the default engine.
        val currentEngine = catalog.engines.getOrNull(cockpit.display.engine) ?: catalog.defaultEngine
        setConfigurationOpen(false)
        // Choosing the current engine only closes the configuration.
        if (requested.id == currentEngine.id) return
        invalidateActiveReward()
        input.cancelAll()
        cockpit.releaseHeldInputs()
        // Pass state is read before the cockpit switches to the requested engine.
        val wasActive = enginePasses.active(requested.key, wallNowMs())
        activeUseEngine = null
        cockpit.settleControls()
        cockpit.setEngine(requested.id)
        refreshStartAccess()
        val status = when {
            requested.id == catalog.defaultEngine.id -> EngineConfirmation.DEFAULT
            wasActive -> EngineConfirmation.REWARD
            else -> null
        }
        // Only the default engine or an engine with an active pass is remembered as confirmed.
        if (status != null) withContext(NonCancellable) {
            rememberConfirmed(LastConfirmedEngine(requested.key, status))
        }
    }

    internal fun prepareStart(): Boolean {
        if (engineReady && !hidden && !gates.controlsDisabled) {
            refreshStartAccess()
            if (!needsStartReward) return true
            // Without start access, prompt for a rewarded ad; without a provider the prompt shows a failure.
            cockpit.settleControls()
            showRewardDialog(
                    RewardDialogPhase.PROMPT,
                    cockpit.display.engine,
                    failed = rewardedAdProvider == null,
            )
            rewardedAdProvider?.preloadForPrompt()
        }
        // Returns false both when a prompt was opened and when the engine is not ready, hidden or
        // has controls disabled.
        return false
    }

    private fun showRewardDialog(
            phase: RewardDialogPhase,
            engine: Int? = activeReward?.engine,
            failed: Boolean = false
    ) {
        rewardDialogPhase = phase
        // The IDLE phase always clears the pending engine.
        pendingEngine = if (phase == RewardDialogPhase.IDLE) null else engine
        // A failure flag is kept only in the PROMPT phase.
        adFailed = failed && phase == RewardDialogPhase.PROMPT
        promptShowsPreloadFailure = false
        if (!adFailed) setAdConsentFailed(false)
        // The granted-without-ad flag survives only into the DONE phase.
        if (phase != RewardDialogPhase.DONE) setGrantedWithoutAd(false)
        reconcileEngineReturn()
        syncPauseBoundary()
        audio?.syncBoundary()
    }

    private fun syncPauseBoundary() {
        val gates = this.gates
        val overlay = gates.pendingEngine || gates.adPending
        val ready = gates.engineReady
        val restoring = !ready
        // Pausing happens only on the change into an overlay, not on every sync.
        val shouldPause = overlay && !pauseOverlay
        // Resume is needed only when the previous sync saw the engine not ready.
        val shouldResume = ready && pauseRestoring
        if (overlay != pauseOverlay) reviewPrompt?.adActivity()
        if (overlay != pauseOverlay) {
            if (overlay) SimClockTrace.adPause() else SimClockTrace.adResume()
        }
        pauseOverlay = overlay
        pauseRestoring = restoring
        when {
            shouldPause -> cockpit.onFrame(0.0, true, hidden)
            // Render a frame again once the engine is ready after having been not ready.
            shouldResume && !gates.simPaused && !hidden -> cockpit.onFrame(0.0, false, false)
        }
    }

    private fun releaseSoundHold() {
        if (soundHeld) {
            soundHeld = false
            audio?.syncBoundary()
        }
    }

    fun cancelPendingEngine() {
        checkOpen()
        if (!rewardDialogVisible) return
        if (rewardDialogPhase == RewardDialogPhase.DONE) {
            confirmRewardNotice()
            return
        }
        val reward = activeReward
        when {
            // Once the ad show was requested, only the notice is hidden and the attempt keeps running.
            reward?.showRequested == true -> {
                recordSafely(diagnostics, AdDiagnosticEvent.NOTICE_HIDDEN, reward.diagnosticId)
                showRewardDialog(RewardDialogPhase.IDLE)
                // Sound stays held while the hidden ad is neither closed nor granted.
                if (!(reward.closed || reward.granted)) {
                    soundHeld = true
                    audio?.syncBoundary()
                }
            }
            else -> {
                invalidateActiveReward(AdDiagnosticEvent.INVALIDATED_CANCEL)
                showRewardDialog(RewardDialogPhase.IDLE)
                // After a cancelled prompt, the next ad is preloaded.
                rewardedAdProvider?.preload()
            }
        }
        updateAdPending()
    }

    fun confirmRewardNotice() {
        checkOpen()
        if (rewardDialogPhase != RewardDialogPhase.DONE) return
        activeReward?.let {
            recordSafely(
                    diagnostics,
                    AdDiagnosticEvent.INVALIDATED_ACKNOWLEDGEMENT,
                    it.diagnosticId
            )
        }
        showRewardDialog(RewardDialogPhase.IDLE)
        // The attempt is read again here because showRewardDialog does not clear activeReward.
        endRewardedRequest(activeReward)
    }

    private fun endRewardedRequest(reward: ActiveRewardAttempt?) {
        reward?.cancelTimers()
        reward?.let {
            it.closed = true
            // The attempt is finished as DISMISSED before its token is invalidated.
            rewardPolicy.finish(it.token, RewardFinishReason.DISMISSED, adClockMs())
            rewardPolicy.invalidate(it.token)
        }
        activeReward = null
        awaitingAdResult = false
        rewardedAdProvider?.confirmClosed()
        releaseSoundHold()
        updateAdPending()
        // Preloading happens only after the provider has been told the ad closed.
        rewardedAdProvider?.preload()
    }

    fun consumeRewardToast() {
        checkOpen()
        setRewardToastEngine(null)
    }
}
