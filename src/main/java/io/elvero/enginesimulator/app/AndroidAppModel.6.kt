package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveAxisChange
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreFrameDriver
import io.elvero.enginesimulator.core.SimClockTrace
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.EngineReturnNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 6 of 11 of the AndroidAppModel class. This part covers the
// engine start and stop lifecycle, window and audio events, and the configuration,
// drive mode, lever size and knob hint settings. The listed members below are declared
// in other parts and are used here:
//   internal val enginePasses: EnginePasses
//   private fun setActiveUseEngine(integer: Int?)
//   private var hidden: Boolean
//   private val soundHeld: Boolean
//   val engineReady: Boolean
//   var configurationOpen: Boolean (private set)
//   val inspecting: Boolean
//   val setupOpen: Boolean
//   val studioOpen: Boolean
//   val adPending: Boolean
//   private fun setEngineReturnNotice(notice: EngineReturnNotice?)
//   var soundEnabled: Boolean (private set)
//   var driveMode: DriveModeId (private set)
//   var customDrive: DriveAxes (private set)
//   var leverSize: LeverSize (private set)
//   var knobHintShown: Boolean (private set)
//   var configurationTab: ConfigTabId (private set)
//   var configurationSection: ConfigSection? (private set)
//   var configurationOpener: ConfigOpener (private set)
//   val rewardDialogVisible: Boolean
//   val gates: CockpitGates
//   private fun checkOpen()
//   private fun persistLever(write: suspend () -> Boolean)
//   private fun persistDrive(write: suspend () -> Boolean)
//   private fun refreshStartAccess()
//   private fun refreshRewardWindow()
class AndroidAppModel(
    private val catalog: EscoreCatalog,
    private val audio: NativeAudioRuntime?,
    private val input: CockpitDispatcher,
    private val frames: EscoreFrameDriver,
    private val haptics: HapticSink,
    private val stage: NativeViewportRuntime?,
    soundEnabled: Boolean,
    driveMode: DriveModeId,
    knobHintShown: Boolean,
    leverSize: LeverSize,
    private val rememberCustomDrive: suspend (DriveAxes) -> Boolean,
    private val rememberCustomDriveIntroSeen: suspend () -> Boolean,
    private val modeFxClockMs: () -> Double,
    private val reducedMotion: () -> Boolean,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    private val rememberLeverSize: suspend (LeverSize) -> Boolean,
    private val wallNowMs: () -> Double,
    cockpit: CockpitModel? = null,
) : AutoCloseable {
    val cockpit: CockpitModel = cockpit ?: CockpitModel(catalog)
    private var leverSizeEditedBeforeRestore = false
    private var customDriveEditedBeforeRestore = false
    private var customDriveIntroSeen = false
    private var engineReturnPending = false
    private var restoreStarted = false
    private var reviewPrompt: AndroidReviewPrompt? = null
    private var soundWrite: Job? = null
    private var knobHintWrite: Job? = null
    private val modeFx = ModeFxController()
    private var systemAudioInterrupted = false
    private var closed = false
    private var windowFocused = true
    private val rewardScope: CoroutineScope = MainScope()

    fun start() {
        checkOpen()
        // Cleared before reconcileEngineReturn, which returns early while hidden.
        hidden = false
        SimClockTrace.foreground()
        refreshRewardWindow()
        reconcileEngineReturn()
        rewardedAdProvider?.onForeground()
        rewardedAdProvider?.preload()
        frames.start()
        // Audio starts only once the engine is ready; frames run regardless.
        if (engineReady) {
            audio?.start()
        }
    }

    /**
     * With [checkPassOnReturn] set, a visible cockpit that is not covered by an ad or the
     * consent sheet marks the engine return as pending for the next [start].
     */
    fun stop(checkPassOnReturn: Boolean = true) {
        checkOpen()
        // The return is marked only while the cockpit was still visible, so a second stop in a row
        // does not mark it again, and a stop behind an ad or the consent sheet never does.
        if (checkPassOnReturn && !hidden &&
            rewardedAdProvider?.isAdCovering() != true &&
            rewardedAdProvider?.isConsentCovering() != true
        ) {
            engineReturnPending = true
        }
        // Set after the check above, which must read the value from before this stop.
        hidden = true
        SimClockTrace.background()
        rewardedAdProvider?.onBackground()
        audio?.stop()
        stage?.stop()
        // Held inputs must not stay down after the return.
        input.cancelAll()
        cockpit.releaseHeldInputs()
        // The simulation pause state is passed in from the gates.
        cockpit.onHidden(gates.simPaused)
        frames.stop()
    }

    /**
     * Settles a pending engine return once the cockpit is visible and nothing covers it.
     * A return notice switches the cockpit to the default engine.
     */
    private fun reconcileEngineReturn() {
        // An early return keeps the flag set, so a later call can settle the return once these
        // conditions clear.
        if (!engineReturnPending || !engineReady || hidden ||
            rewardDialogVisible || adPending || soundHeld
        ) return
        // Wait until neither an ad nor the consent sheet covers the cockpit.
        if (rewardedAdProvider?.isAdCovering() == true) return
        if (rewardedAdProvider?.isConsentCovering() == true) return
        // Cleared before the engine lookup, so an out-of-range engine index drops the pending
        // return with no engine change.
        engineReturnPending = false
        val engine = catalog.engines.getOrNull(cockpit.display.engine) ?: return
        val notice = enginePasses.returnNotice(engine.key, wallNowMs())
        // Clear every held input before the engine changes.
        setActiveUseEngine(null)
        input.cancelAll()
        cockpit.releaseHeldInputs()
        cockpit.settleControls()
        // Without a notice the same engine is set again, after its controls have been settled.
        cockpit.setEngine((if (notice != null) catalog.defaultEngine else engine).id)
        refreshStartAccess()
        if (notice != null) recordEngineReturn(notice)
    }

    /** Publishes the notice and stores the engine return without letting cancellation cut it short. */
    private fun recordEngineReturn(notice: EngineReturnNotice) {
        setEngineReturnNotice(notice)
        rewardScope.launch {
            // NonCancellable lets persist run to completion even if rewardScope is cancelled while
            // it runs.
            withContext(NonCancellable) { enginePasses.persist() }
        }
    }

    internal fun consumeEngineReturnNotice() {
        checkOpen()
        setEngineReturnNotice(null)
    }

    fun pause() {
        checkOpen()
        coverCockpit()
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        checkOpen()
        windowFocused = hasFocus
        if (!hasFocus) {
            coverCockpit()
        }
    }

    private fun coverCockpit() {
        input.cancelAll()
        cockpit.releaseHeldInputs()
    }

    fun onOutputRouteChanged() {
        checkOpen()
        audio?.onOutputRouteChanged()
    }

    fun sheetTap() {
        checkOpen()
        audio?.retryAfterUserAction()
        haptics.play(HapticAction.TAP)
    }

    fun sheetToggle(on: Boolean) {
        checkOpen()
        audio?.retryAfterUserAction()
        haptics.play(if (on) HapticAction.TOGGLE_ON else HapticAction.TOGGLE_OFF)
    }

    /** Held inputs are released only when an interruption begins. */
    fun onAudioInterruption(active: Boolean) {
        checkOpen()
        audio?.onInterruptionChanged(active)
        // Inputs are released only on the change from not interrupted to interrupted; repeated
        // active reports do nothing more.
        if (active && !systemAudioInterrupted) coverCockpit()
        systemAudioInterrupted = active
    }

    fun onUserAction() {
        checkOpen()
        reviewPrompt?.interrupt()
        audio?.retryAfterUserAction()
    }

    /** True only while the idle, stopped cockpit is visible with no sheet, ad or held input. */
    internal fun reviewSurfaceAvailable(): Boolean =
        !closed && !hidden && engineReady && !cockpit.display.running &&
            !configurationOpen && !inspecting && !setupOpen && !studioOpen &&
            !rewardDialogVisible && !adPending && !soundHeld &&
            rewardedAdProvider?.isAdCovering() != true &&
            rewardedAdProvider?.isConsentCovering() != true &&
            input.pressed.isEmpty() && input.captured.isEmpty()

    /** Each write waits for the previous one, so the latest choice is stored last. */
    fun changeSoundEnabled(enabled: Boolean) {
        checkOpen()
        // Unchanged values and calls before engineReady neither change state nor start a write.
        if (!engineReady || soundEnabled == enabled) return
        soundEnabled = enabled
        audio?.syncBoundary()
        // Chains onto the earlier write; with true then false, the false write starts only after
        // the true one finishes.
        val previous = soundWrite
        soundWrite = rewardScope.launch {
            previous?.join()
            persistSoundEnabled(enabled)
        }
    }

    fun openConfiguration() {
        checkOpen()
        openConfigurationAt(ConfigTabId.ENGINE, null, ConfigOpener.SETTINGS)
    }

    private fun openConfigurationAt(
        tab: ConfigTabId,
        section: ConfigSection?,
        opener: ConfigOpener,
    ) {
        // Opening while already open keeps the current tab, section and opener.
        if (gates.settingsDisabled || configurationOpen) return
        configurationTab = tab
        configurationSection = section
        configurationOpener = opener
        input.cancelAll()
        cockpit.releaseHeldInputs()
        configurationOpen = true
        audio?.syncBoundary()
    }

    /** Reopens the configuration; allowed only before the engine state is restored. */
    fun restoreOpenConfiguration(tab: ConfigTabId = ConfigTabId.ENGINE) {
        checkOpen()
        // Throws IllegalStateException once restore has started or the engine is ready.
        check(!restoreStarted && !engineReady) {
            "configuration must be restored before engine state"
        }
        configurationTab = tab
        // Unlike openConfigurationAt, this does not cancel inputs or sync the audio boundary.
        configurationOpen = true
    }

    fun closeConfiguration() {
        checkOpen()
        configurationOpen = false
        configurationSection = null
        audio?.syncBoundary()
    }

    fun selectConfigurationTab(tab: ConfigTabId) {
        checkOpen()
        configurationTab = tab
    }

    fun consumeConfigurationSection() {
        checkOpen()
        configurationSection = null
    }

    fun cycleDriveMode() {
        checkOpen()
        if (gates.controlsDisabled) return
        val next = driveMode.next()
        // Axes are computed from the current custom settings before driveMode changes.
        val axes = catalog.driveModeAxes(next, customDrive)
        driveMode = next
        cockpit.setDriveAxes(axes)
        haptics.play(next.haptic)
        // The second argument is true only when the new mode's valve level is SPORT_PLUS.
        modeFx.request(next, axes.valve == ValveLevel.SPORT_PLUS)
        // The first switch to the custom mode opens its settings once.
        if (next == DriveModeId.CUSTOM && !customDriveIntroSeen) {
            // Marked in memory before the write, so later cycles never reopen the intro, even if
            // the write fails.
            customDriveIntroSeen = true
            persistDrive { rememberCustomDriveIntroSeen() }
            // May do nothing when settings are disabled or already open, yet the intro still
            // counts as seen.
            openConfigurationAt(
                ConfigTabId.TRANSMISSION,
                ConfigSection.CUSTOM_DRIVE,
                ConfigOpener.DRIVE_MODE,
            )
        }
    }

    fun changeCustomDrive(change: DriveAxisChange) {
        checkOpen()
        val next = change.applyTo(customDrive)
        // A change that leaves the axes as they were stores nothing.
        if (next == customDrive) return
        customDrive = next
        // Records that the edit happened before engineReady.
        if (!engineReady) customDriveEditedBeforeRestore = true
        persistDrive { rememberCustomDrive(next) }
        // Custom axes reach the cockpit only while the custom mode is active; otherwise they are
        // just stored.
        if (driveMode == DriveModeId.CUSTOM) {
            cockpit.setDriveAxes(catalog.driveModeAxes(DriveModeId.CUSTOM, next))
        }
    }

    internal fun stepModeFx() {
        if (modeFx.idle) return
        // The effect counts as paused while the configuration is open, and it is suppressed while
        // hidden.
        modeFx.step(
            nowMs = modeFxClockMs(),
            simulationPaused = configurationOpen || gates.simPaused,
            suppressed = hidden,
            reducedMotion = reducedMotion(),
        ) { standstillBlip ->
            val applied = cockpit.modeSweepReadyNow()
            if (standstillBlip) cockpit.armStandstillBlip()
            applied
        }
    }

    val knobHintEligible: Boolean
        get() = !knobHintShown && !gates.controlsDisabled && !hidden

    fun markKnobHintShown() {
        checkOpen()
        if (knobHintShown) return
        // Set before the write starts, so repeat calls return early and start no further writes.
        knobHintShown = true
        val previous = knobHintWrite
        knobHintWrite = rewardScope.launch {
            previous?.join()
            persistKnobHintShown()
        }
    }

    fun changeLeverSize(size: LeverSize) {
        checkOpen()
        if (leverSize == size) return
        leverSize = size
        // Records that the size was changed before engineReady.
        if (!engineReady) leverSizeEditedBeforeRestore = true
        persistLever { rememberLeverSize(size) }
    }
}
