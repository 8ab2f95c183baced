package io.elvero.enginesimulator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.GateNoticeText
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreFrameDriver
import io.elvero.enginesimulator.core.FrameScheduler
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.CockpitKeyboardInput
import io.elvero.enginesimulator.input.GesturePointerSink
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.EnginePasses
import io.elvero.enginesimulator.persistence.EngineTunings
import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioTheme
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Cockpit model for the app. It wires rewarded ads, audio, the viewport stage and persistence into
 * one Compose-observable state holder. Every restore and remember pair defaults to a no-op:
 * restores yield null, false or empty, and remembers return false. So the model runs with no
 * storage at all, and the stage boot clock falls back to the ad clock.
 */
class AndroidAppModel(
    private val cockpit: CockpitModel,
    private val catalog: EscoreCatalog,
    private val restoreLast: suspend () -> LastConfirmedEngine?,
    scheduler: FrameScheduler,
    internal val rememberConfirmed: suspend (LastConfirmedEngine) -> Boolean,
    private val haptics: HapticSink,
    private val drivingHaptics: DrivingHaptics? = null,
    audioFactory: ((() -> EngineAudioFlags) -> NativeAudioRuntime)? = null,
    viewportFactory: (() -> NativeViewportRuntime)? = null,
    private val rewardedAdProvider: RewardedEngineAdProvider? = null,
    private val adClockMs: () -> Long = { System.currentTimeMillis() },
    private val rewardDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val restoreSound: suspend () -> Boolean? = { null },
    internal val rememberSound: suspend (Boolean) -> Boolean = { false },
    private val rewardTimers: AdTimerScheduler? = ManualAdTimerScheduler(),
    internal val traceAdEvent: (AdQaTrace.Event) -> Unit = {},
    private val restorePasses: suspend () -> String? = { null },
    internal val rememberPasses: suspend (String) -> Boolean = { false },
    private val wallNowMs: () -> Double = { 0.0 },
    captureCoreError: (Int) -> Unit = {},
    internal val diagnostics: AdDiagnosticRecording = AdDiagnosticRecording.IGNORE,
    private val restoreCustomDrive: suspend () -> CustomDriveRestore = { CustomDriveRestore.None },
    private val rememberCustomDrive: suspend (DriveAxes?) -> Boolean = { false },
    private val restoreCustomDriveIntroSeen: suspend () -> Boolean = { false },
    private val rememberCustomDriveIntroSeen: suspend () -> Boolean = { false },
    private val restoreClutchMode: suspend () -> Int? = { null },
    private val rememberClutchMode: suspend (Int) -> Boolean = { false },
    private val reducedMotion: () -> Boolean = { false },
    private val modeFxClockMs: () -> Double = { 0.0 },
    private val restoreLeverSize: suspend () -> LeverSize? = { null },
    private val rememberLeverSize: suspend (LeverSize) -> Boolean = { false },
    private val restoreKnobHintShown: suspend () -> Boolean = { false },
    internal val rememberKnobHintShown: suspend () -> Boolean = { false },
    private val gateNoticeText: GateNoticeText = GateNoticeText(),
    private val slowViewSupported: Boolean = false,
    private val seeThroughSupported: Boolean = true,
    private val restoreKeyboard: suspend () -> String? = { null },
    private val rememberKeyboard: suspend (String) -> Boolean = { false },
    private val restoreSetups: suspend () -> StudioSetupDocuments = { StudioSetupDocuments() },
    private val updateSetups: suspend ((StudioSetupDocuments) -> String) -> String =
        { transform -> transform(StudioSetupDocuments()) },
    private val restoreEngineTunings: suspend () -> String? = { null },
    private val rememberEngineTunings: suspend (String) -> Boolean = { false },
    private val restoreStudioTheme: suspend () -> StudioTheme? = { null },
    private val rememberStudioTheme: suspend (StudioTheme) -> Boolean = { false },
    popEntropy: () -> Long = { 0 },
    private val stageBootClockMs: () -> Long = { adClockMs() },
) : AutoCloseable {
    // Records the thread that built the model.
    private val owner: Thread = Thread.currentThread()
    private val coreErrors = StickyCoreErrorObserver(captureCoreError)
    // Every engine except the catalog's default one needs a pass.
    private val paidEngineIds = catalog.engines
        .filter { it.id != catalog.defaultEngine.id }
        .map { it.key }
        .toSet()
    // The set is filtered by engine id but holds engine keys, so passes are looked up by key.
    private var enginePasses by mutableStateOf(EnginePasses(paidEngineIds))
    private var activeUseEngine by mutableStateOf<String?>(null)
    private var needsStartReward by mutableStateOf(false)
    // Starts hidden, so pointer input is ignored until the model is shown.
    private var hidden by mutableStateOf(true)
    // A plain field, not Compose state, so changing it never triggers recomposition.
    private var windowFocused = true
    private val keyboard = CockpitKeyboardInput()
    private val keyboardSettings = KeyboardSettings(restoreKeyboard, rememberKeyboard)
    private val rewardPolicy = RewardAttemptPolicy()
    private val rewardJob = SupervisorJob()
    // Defaults to the main dispatcher. Under the supervisor job, one failed reward coroutine does
    // not cancel the others, while cancelling rewardJob stops them all.
    private val rewardScope = CoroutineScope(rewardJob + rewardDispatcher)
    private var soundHeld by mutableStateOf(false)
    // The factory gets a function reference, not a snapshot, so audio reads the current flags each
    // time it asks.
    private val audio = audioFactory?.invoke(::audioFlags)
    private val stage = viewportFactory?.invoke()
    // Null while no stage exists.
    private val gesturePointerSink: GesturePointerSink? = stage?.let {
        // isRunning reads engineReady, which is initialised further down. The sink must not call
        // it while the model is still being constructed.
        ViewportPointerSink(
            runtime = it,
            isRunning = { engineReady && !hidden },
            gesture = ::handleGestureCommand,
            cockpit = cockpit::onGesture,
        )
    }
    private var engineReady by mutableStateOf(false)
    private var stageBooted by mutableStateOf(false)
    private var stageBootUnmounted by mutableStateOf(false)
    private val stageBoot = StageBoot()
    private var configurationOpen by mutableStateOf(false)
    private var inspecting by mutableStateOf(false)
    private var setupOpen by mutableStateOf(false)
    private var slowView by mutableStateOf(false)
    private var seeThrough by mutableStateOf(false)
    private var cutaway by mutableStateOf(true)
    private var studioTheme by mutableStateOf(StudioTheme.DEFAULT)
    private var studioThemeRestored by mutableStateOf(false)
    private var studioOpen by mutableStateOf(false)
    private var viewMenu by mutableStateOf<String?>(null)
    // Non-null while an engine ad is armed.
    private var pendingEngine by mutableStateOf<String?>(null)
    private var adPending by mutableStateOf(false)
    private var adOpening by mutableStateOf(false)
    private var adFailed by mutableStateOf(false)
    private var adConsentFailed by mutableStateOf(false)
    private var rewardDialogPhase by mutableStateOf(RewardDialogPhase.IDLE)
    private var pauseRestoring = true
    private var grantedWithoutAd by mutableStateOf(false)
    private var rewardToastEngine by mutableStateOf<String?>(null)
    private var engineReturnNotice by mutableStateOf<String?>(null)
    // Seeded from the provider's current status. The listener registered in init keeps it in sync
    // afterwards.
    private var adLoadStatus by
        mutableStateOf(
            rewardedAdProvider?.loadStatus
                ?: RewardedAdLoadStatus.IDLE,
        )
    private var soundEnabled by mutableStateOf(true)
    private var audioInterrupted by mutableStateOf(false)
    private var driveMode by mutableStateOf(DriveModeId.COMFORT)
    // Starts from the catalog's CUSTOM axes with no override.
    private var customDrive by
        mutableStateOf(catalog.driveModeAxes(DriveModeId.CUSTOM, null))
    private var leverSize by mutableStateOf(LeverSize.STANDARD)
    private var knobHintShown by mutableStateOf(false)
    private var engineTunings by mutableStateOf(EngineTunings.EMPTY)
    private val modeFx = ModeFxController()
    private var configurationTab by mutableStateOf(ConfigTabId.ENGINE)
    private var configurationSection by mutableStateOf<String?>(null)
    private var configurationOpener by mutableStateOf(ConfigOpener.SETTINGS)
    private val input = CockpitDispatcher(
        model = cockpit,
        lookup = catalog::engineByKey,
        haptics = haptics,
    ).also { dispatcher ->
        dispatcher.setOnCancel {
            // Open surfaces win over a pending ad, so one cancel closes only one layer. With
            // neither open, cancel does nothing.
            when {
                configurationOpen || inspecting -> closeSurface()
                pendingEngine != null -> dismissAd(deferredReselect = false)
            }
        }
        dispatcher.setOnSettings(::openSettings)
        dispatcher.setOnInspect(::openInspection)
        dispatcher.setOnViewToggle(::cycleViewMode)
        dispatcher.setOnViewChip(::openViewTransitions)
        dispatcher.setOnSlowView(::toggleSlowView)
        dispatcher.setOnSeeThrough(::toggleSeeThrough)
        dispatcher.setOnDriveMode(::cycleDriveMode)
        dispatcher.setOnBenchInput(::applyModelCommand)
        dispatcher.setOnAccessibilityAction(::handleAccessibilityAction)
        // The before-ignition hook is registered separately from the ignition callback below.
        dispatcher.setBeforeIgnition(::prepareIgnition)
        // Without an audio runtime, ignition, stop and lever cues are silent.
        dispatcher.setOnIgnition { audio?.onIgnition() }
        dispatcher.setOnEngineStop { audio?.onEngineStop() }
        dispatcher.setOnLeverCue { audio?.onLeverCue() }
    }
    // Frames are requested only while canRequestFrame() holds.
    private val frames = EscoreFrameDriver(
        scheduler = scheduler,
        eligible = { canRequestFrame() },
        frame = { nowMs, deltaMs -> frame(nowMs, deltaMs) },
    )

    init {
        // adOpening mirrors whether the ad currently covers the app.
        rewardedAdProvider?.setCoveringChangedListener { covering ->
            adOpening = covering
        }
        rewardedAdProvider?.setLoadStatusChangedListener { status ->
            adLoadStatus = status
        }
        // Any consent presentation clears a previous consent failure.
        rewardedAdProvider?.setConsentPresentationListener {
            adConsentFailed = false
        }
        cockpit.setOnNativeRefresh {
            refreshNativeRuntime()
        }
        audio?.setOnStatus { status ->
            audioInterrupted = status.interrupted
        }
        // Entropy is drawn once. The default of 0 makes pops deterministic.
        cockpit.seedPopEntropy(popEntropy())
        // The lambda reads engineTunings on each call, so later tuning changes are seen without
        // registering again.
        cockpit.setStoredTuning { engineKey -> engineTunings[engineKey] }
    }
}
