package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.core.EngineDescriptor
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.StudioSetup
import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupEntry
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import io.elvero.enginesimulator.persistence.StudioSetupSaveException
import io.elvero.enginesimulator.persistence.StudioSetupSaveFailure
import io.elvero.enginesimulator.persistence.StudioTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the class AndroidAppModel: the reward grant and its
// persistence, bench input handling, the setup and studio screens, and the
// saved-setup reads and writes. Members used here but declared in other parts:
//   internal var enginePasses: EnginePasses            (private set)
//   private val soundHeld: Boolean
//   val engineReady: Boolean
//   val inspecting: Boolean
//   var setupOpen: Boolean                             (private set)
//   var studioTheme: StudioTheme                       (private set)
//   var studioOpen: Boolean                            (private set)
//   val studioPickerDisabled: Boolean
//   var adPending: Boolean                             (private set)
//   var adOpening: Boolean                             (private set)
//   var grantedWithoutAd: Boolean                      (private set)
//   var rewardToastEngine: Int?                        (private set)
//   val rewardDialogVisible: Boolean
//   val setupButtonDisabled: Boolean
//   private fun cancelKeyboardInput()
//   private fun checkOpen()
//   private fun reconcileEngineReturn()
//   private fun refreshStartAccess()
//   private fun showRewardDialog(phase: RewardDialogPhase, integer: Int?, z: Boolean)
//   private fun releaseSoundHold()
//   private fun endRewardedRequest(attempt: ActiveRewardAttempt)
//   class ActiveRewardAttempt
class AndroidAppModel internal constructor(
    private val catalog: EscoreCatalog,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    private val audio: NativeAudioRuntime?,
    private val stage: NativeViewportRuntime?,
    private val cockpit: CockpitModel,
    private val haptics: HapticSink,
    private val input: CockpitDispatcher,
    private val diagnostics: AdDiagnosticRecording,
    private val traceAdEvent: (AdQaTrace.Event) -> Unit,
    private val wallNowMs: () -> Double,
    private val readSetups: suspend () -> StudioSetupDocuments,
    private val updateSetups: suspend ((StudioSetupDocuments) -> String) -> String,
    private val rewardScope: CoroutineScope,
) : AutoCloseable {
    private val rewardPolicy = RewardAttemptPolicy()
    private var activeReward: ActiveRewardAttempt? = null
    private var awaitingAdResult = false
    private var deferredRewardToast: Int? = null
    private var studioWrite: Job? = null

    private fun grantWithoutAd(attempt: ActiveRewardAttempt) {
        // An index outside the catalog returns before the attempt is marked settled or granted.
        val engine = catalog.engines.getOrNull(attempt.engine) ?: return
        attempt.settled = true
        attempt.granted = true
        awaitingAdResult = false
        rewardPolicy.invalidate(attempt.token)
        recordSafely(diagnostics, AdDiagnosticEvent.AD_UNAVAILABLE_GRANTED, attempt.diagnosticId)
        val savedPasses = applyGrantedEngine(engine, attempt)
        // The dialog and flags update at once; persisting runs afterwards and the UI does not wait
        // for it.
        showRewardDialog(RewardDialogPhase.DONE, engine.id)
        grantedWithoutAd = true
        persistGrantedEngine(engine, savedPasses, attempt)
    }

    private fun applyGrantedEngine(engine: EngineDescriptor, attempt: ActiveRewardAttempt): String {
        attempt.checkingTimer?.cancel()
        attempt.checkingTimer = null
        attempt.expiryTimer?.cancel()
        attempt.expiryTimer = null
        cockpit.settleControls()
        cockpit.setEngine(engine.id)
        // Reading the display back tells whether setEngine actually took the engine.
        recordSafely(
            diagnostics,
            if (cockpit.display.engine == engine.id) AdDiagnosticEvent.ENGINE_APPLIED
            else AdDiagnosticEvent.ENGINE_APPLY_FAILED,
            attempt.diagnosticId,
        )
        // The grant goes on a copy that is then assigned, so the passes object held before is
        // never mutated.
        val next = enginePasses.copy()
        next.grant(engine.key, wallNowMs())
        enginePasses = next
        refreshStartAccess()
        recordSafely(diagnostics, AdDiagnosticEvent.PASS_GRANTED, attempt.diagnosticId)
        traceAdEvent(AdQaTrace.Event.ENGINE_CONFIRMED)
        // The encoded string is taken here and handed to the background write, so the write gets
        // the passes as they stood at the grant.
        return enginePasses.encoded()
    }

    private fun persistGrantedEngine(engine: EngineDescriptor, savedPasses: String, attempt: ActiveRewardAttempt) {
        rewardScope.launch {
            try {
                // NonCancellable lets the pass write finish even if rewardScope is cancelled
                // mid-write.
                withContext(NonCancellable) {
                    persistGrantedEnginePasses(savedPasses, attempt, engine)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never counted as a persist failure.
                throw e
            } catch (e: Exception) {
                traceAdEvent(AdQaTrace.Event.ENGINE_PERSIST_FAILED)
                recordSafely(diagnostics, AdDiagnosticEvent.ENGINE_PERSIST_FAILED, attempt.diagnosticId)
            }
        }

    }

    internal fun onBenchInput() {
        if (!soundHeld || rewardDialogVisible) return
        val reward = activeReward
        // While an attempt is in flight but not yet shown, settled or closed, input keeps the
        // sound hold.
        if (reward != null && !reward.shown && !reward.settled && !reward.closed) return
        rewardedAdProvider?.cockpitReceivedInput()
        // Only a granted attempt that is still open ends through endRewardedRequest; every other
        // case just releases the hold.
        if (reward == null || !reward.granted || reward.closed) releaseSoundHold()
        else endRewardedRequest(reward)
        updateAdPending()
    }

    private fun updateAdPending() {
        adPending = awaitingAdResult || rewardPolicy.isAdCovering || (rewardedAdProvider?.isAdCovering == true)
        val reward = activeReward
        adOpening = reward?.let { it.showRequested && !it.closed && !it.settled } == true
        // A deferred toast waits until no ad covers the screen and sound is not held. It is then
        // cleared, so it appears once.
        if (!adPending && !soundHeld) {
            deferredRewardToast?.let {
                activeReward?.notified = true
                rewardToastEngine = it
                deferredRewardToast = null
            }
        }
        reconcileEngineReturn()
        audio?.syncBoundary()
    }

    fun openSavedSetup() {
        checkOpen()
        if (setupButtonDisabled || setupOpen) return
        // Pending and held inputs are dropped first, so no control keeps acting under the open
        // sheet.
        input.cancelAll()
        cancelKeyboardInput()
        cockpit.settleControls()
        cockpit.releaseHeldInputs()
        setupOpen = true
    }

    fun closeSavedSetup() {
        checkOpen()
        setupOpen = false
    }

    fun openStudio() {
        checkOpen()
        if (studioPickerDisabled || inspecting || studioOpen) return
        input.cancelAll()
        cancelKeyboardInput()
        cockpit.settleControls()
        cockpit.releaseHeldInputs()
        haptics.play(HapticAction.TAP)
        studioOpen = true
    }

    fun closeStudio() {
        checkOpen()
        studioOpen = false
    }

    fun chooseStudioTheme(theme: StudioTheme) {
        checkOpen()
        haptics.play(HapticAction.TAP)
        // The picker closes even when the chosen theme is already active.
        studioOpen = false
        // An unchanged theme starts no write.
        if (studioTheme == theme) return
        studioTheme = theme
        stage?.setStudioTheme(theme.abi)
        // The new write is handed the previous write's job.
        val previous = studioWrite
        studioWrite = rewardScope.launch {
            persistStudioTheme(previous, theme)
        }
    }

    private fun decodeSetups(doc: StudioSetupDocuments): StudioSetupLibrary {
        val engines = catalog.engines.map(EngineDescriptor::id).toSet()
        val library = StudioSetupLibrary.restore(
            doc.current,
            doc.legacy,
            engines,
        )
        // Every saved setup must name a transmission from the catalog.
        require(library.setups.all { entry -> catalog.transmissions.any { it.id == entry.setup.transmissionId } })
        return library
    }

    suspend fun readSavedSetups(): StudioSetupLibrary =
        decodeSetups(readSetups())

    // The configuration the cockpit currently shows, under the trimmed name.
    fun currentStudioSetup(name: String): StudioSetup {
        // One snapshot is read, so every field comes from the same display state.
        val snapshot = cockpit.display
        return StudioSetup(
            name = name.trim(),
            engineId = snapshot.engine,
            transmissionId = snapshot.transmission,
            intakeId = snapshot.exhaust,
            tuneOffset = snapshot.tune,
            sound = snapshot.popSoundOn,
        )
    }

    suspend fun saveSetupEntry(entry: StudioSetupEntry): StudioSetupLibrary =
        mutateSavedSetups { library -> library.upserting(entry, catalog.engines.map(EngineDescriptor::id).toSet()) }

    suspend fun removeSavedSetup(id: String): StudioSetupLibrary =
        mutateSavedSetups { library -> library.removing(id) }

    private suspend fun mutateSavedSetups(update: (StudioSetupLibrary) -> StudioSetupLibrary): StudioSetupLibrary {
        checkOpen()
        // Refused before anything is read, and reported as a WRITE failure.
        if (!engineReady || adPending || rewardDialogVisible) {
            throw StudioSetupSaveException(StudioSetupSaveFailure.WRITE)
        }
        // Set once the stored documents are decoded: later failures count as write failures.
        var decoded = false
        val encoded = try {
            updateSetups { documents ->
                val library = decodeSetups(documents)
                decoded = true
                update(library).encoded()
            }
        } catch (e: StudioSetupSaveException) {
            // Already classified, so it is rethrown as is rather than wrapped again.
            throw e
        } catch (e: CancellationException) {
            // Cancellation propagates unchanged instead of being reported as a save failure.
            throw e
        } catch (e: Exception) {
            // A failure before the stored documents finished decoding is a READ failure, otherwise
            // a WRITE failure. A setup naming an unknown transmission fails the require in
            // decodeSetups and so counts as READ.
            throw StudioSetupSaveException(
                if (decoded) StudioSetupSaveFailure.WRITE else StudioSetupSaveFailure.READ,
                e,
            )
        }
        // The written string is decoded again, so the returned library passes the same
        // transmission check as a read.
        return decodeSetups(StudioSetupDocuments(encoded))
    }

}
