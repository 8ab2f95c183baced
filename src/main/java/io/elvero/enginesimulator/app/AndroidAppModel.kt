/*
 * Turns Android lifecycle calls, window focus, audio routing, keyboard keys and rewarded-ad
 * callbacks into calls on a CockpitModel, and keeps the Compose state that the screens read. Many
 * actions are refused until restoreOnce has read every stored setting and set engineReady, and
 * methods that call checkOpen must run on the thread that built the model and before close. A
 * frame driver steps the cockpit, the stage, the boot cover and the mode effects on each frame,
 * and rechecks whether the shown engine may be started. Starting an engine without access opens a
 * reward dialog; watchPendingEngine starts an ad attempt whose events arrive in onAdEvent, and a
 * granted reward switches the engine, adds a pass and stores it. Setting writes run in
 * rewardScope, and each new write joins or is handed the previous job of its kind.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.cockpit.CockpitGates
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveAxisChange
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.GateNoticeText
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.cockpit.StageHintKind
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.core.ChoreographerFrameScheduler
import io.elvero.enginesimulator.core.EngineDescriptor
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreFrameDriver
import io.elvero.enginesimulator.core.EscoreSession
import io.elvero.enginesimulator.core.FrameFlags
import io.elvero.enginesimulator.core.FrameScheduler
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.core.SimClockTrace
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.CockpitKeyboardInput
import io.elvero.enginesimulator.input.GesturePointerSink
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.input.KeyboardCommand
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.persistence.ClutchModeStore
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore
import io.elvero.enginesimulator.persistence.EngineConfirmation
import io.elvero.enginesimulator.persistence.EnginePassStore
import io.elvero.enginesimulator.persistence.EnginePasses
import io.elvero.enginesimulator.persistence.EngineReturnNotice
import io.elvero.enginesimulator.persistence.EngineTuning
import io.elvero.enginesimulator.persistence.EngineTuningChange
import io.elvero.enginesimulator.persistence.EngineTuningCodec
import io.elvero.enginesimulator.persistence.EngineTuningPatch
import io.elvero.enginesimulator.persistence.EngineTuningSectionState
import io.elvero.enginesimulator.persistence.EngineTuningStore
import io.elvero.enginesimulator.persistence.EngineTunings
import io.elvero.enginesimulator.persistence.KeyboardPreferenceStore
import io.elvero.enginesimulator.persistence.KnobHintStore
import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore
import io.elvero.enginesimulator.persistence.LeverSizeStore
import io.elvero.enginesimulator.persistence.SoundPreferenceStore
import io.elvero.enginesimulator.persistence.StudioSetup
import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupEntry
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import io.elvero.enginesimulator.persistence.StudioSetupSaveException
import io.elvero.enginesimulator.persistence.StudioSetupSaveFailure
import io.elvero.enginesimulator.persistence.StudioSetupStore
import io.elvero.enginesimulator.persistence.StudioTheme
import io.elvero.enginesimulator.persistence.StudioThemeStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Android app's presentation and lifecycle model. It translates Android UI
 * events and native lifetimes into cockpit intents and holds the app-scoped UI
 * state the renderers read.
 */
class AndroidAppModel internal constructor(
    val cockpit: CockpitModel,
    /** The catalog the app serves. */
    val catalog: EscoreCatalog,
    private val restoreLast: suspend () -> LastConfirmedEngine?,
    scheduler: FrameScheduler,
    internal val rememberConfirmed: suspend (LastConfirmedEngine) -> Boolean = ::engineNotRemembered,
    private val haptics: HapticSink,
    private val drivingHaptics: DrivingHaptics? = null,
    audioFactory: ((() -> EngineAudioFlags) -> NativeAudioRuntime)? = null,
    viewportFactory: (() -> NativeViewportRuntime)? = null,
    /** The rewarded-ad presenter, or `null` without one. */
    private val rewardedAdProvider: RewardedEngineAdProvider? = null,
    /** The monotonic clock for reward-ad timing. */
    private val adClockMs: () -> Long = { System.currentTimeMillis() },
    private val rewardDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val restoreSound: suspend () -> Boolean = ::soundOffRestored,
    internal val rememberSound: suspend (Boolean) -> Boolean = ::falseForBoolean,
    private val rewardTimers: AdTimerScheduler? = null,
    internal val traceAdEvent: (AdQaTrace.Event) -> Unit = {},
    private val restorePasses: suspend () -> String? = { null },
    internal val rememberPasses: suspend (String) -> Boolean = ::falseForString,
    /** Wall-clock epoch milliseconds. */
    internal val wallNowMs: () -> Double = { System.currentTimeMillis().toDouble() },
    captureCoreError: (Int) -> Unit = {},
    internal val diagnostics: AdDiagnosticRecording = AdDiagnosticRecording.NONE,
    private val restoreCustomDrive: suspend () -> CustomDriveRestore = ::missingDriveRestore,
    private val rememberCustomDrive: suspend (DriveAxes) -> Boolean = ::driveAxesNotRemembered,
    private val restoreCustomDriveIntroSeen: suspend () -> Boolean = ::introNotSeen,
    private val rememberCustomDriveIntroSeen: suspend () -> Boolean = ::introSeenNotRemembered,
    private val restoreClutchMode: suspend () -> Int? = { null },
    private val rememberClutchMode: suspend (Int) -> Boolean = ::clutchModeNotRemembered,
    private val reducedMotion: () -> Boolean = { false },
    private val modeFxClockMs: () -> Double = { SystemClock.elapsedRealtimeNanos() / 1_000_000.0 },
    private val restoreLeverSize: suspend () -> LeverSize? = ::noLeverSize,
    private val rememberLeverSize: suspend (LeverSize) -> Boolean = ::leverSizeNotRemembered,
    private val restoreKnobHintShown: suspend () -> Boolean = ::knobHintNotShown,
    internal val rememberKnobHintShown: suspend () -> Boolean = { false },
    /** Copy flavor for the driving-gate notice. */
    internal val gateNoticeText: GateNoticeText = GateNoticeText.KEYS,
    /** Whether the slow-view control may exist at all. */
    internal val slowViewSupported: Boolean = false,
    /** Whether the see-through control may exist at all. */
    internal val seeThroughSupported: Boolean = true,
    private val restoreKeyboard: suspend () -> String? = { null },
    private val rememberKeyboard: suspend (String) -> Boolean = ::falseForText,
    private val restoreSetups: suspend () -> StudioSetupDocuments = ::defaultSetupDocuments,
    private val updateSetups: suspend ((StudioSetupDocuments) -> String) -> String = ::setupStorageUnavailable,
    private val restoreEngineTunings: suspend () -> String? = { null },
    internal val rememberEngineTunings: suspend (String) -> Boolean = ::falseForString,
    private val restoreStudioTheme: suspend () -> StudioTheme? = { null },
    internal val rememberStudioTheme: suspend (StudioTheme) -> Boolean = ::falseForStudioTheme,
    popEntropy: () -> Long = { Random.nextLong() },
    private val stageBootClockMs: () -> Long = { adClockMs() },
) : AutoCloseable {
    /** The thread that owns this model. */
    private val owner: Thread = Thread.currentThread()
    // Receives cockpit.lastError on every native refresh from the handler set in init; the
    // captureCoreError callback passed to the constructor is handed to it and is not called
    // anywhere else here.
    private val coreErrors = StickyCoreErrorObserver(captureCoreError)
    // Every engine except the catalog's default one needs a pass.
    private val paidEngineIds = catalog.engines
        .filter { it.id != catalog.defaultEngine.id }
        .map { it.key }
        .toSet()
    // Starts with only the set of engines that need a pass and no stored passes. restoreOnce
    // replaces it with the decoded store, and applyGrantedEngine grants on a copy and then assigns
    // the copy, so the state holder receives a new object rather than a mutated one.
    internal var enginePasses by mutableStateOf(EnginePasses(paidEngineIds))
        private set
    // Engine id that was started by ignition on this run. hasStartAccess counts it as having
    // access even if its pass runs out while it is in use; requestEngine and reconcileEngineReturn
    // set it back to null before switching engines.
    internal var activeUseEngine: Int? by mutableStateOf<Int?>(null)
        private set

    // Recomputed by refreshStartAccess on every frame and after each engine switch, ignition or
    // grant. Example: a paid engine with no active pass that is not activeUseEngine makes
    // hasStartAccess false, so this becomes true and prepareStart opens the reward dialog instead
    // of allowing ignition.
    internal var needsStartReward: Boolean by mutableStateOf(false)
        private set
    // Starts true and is cleared only by start, so before the first start the frame flags, audio
    // flags and keyboard all treat the cockpit as hidden.
    private var hidden by mutableStateOf(true)
    // Plain field rather than Compose state; only keyboardDown reads it, and losing focus also
    // releases held inputs through onWindowFocusChanged.
    private var windowFocused = true
    private val keyboard = CockpitKeyboardInput()
    // Holds the key bindings; it is given the restore and remember functions and is restored first
    // inside restoreOnce.
    internal val keyboardSettings = KeyboardSettings(restoreKeyboard, rememberKeyboard)

    // Set from outside after construction; when present it is fed frame data, engine stops, user
    // interrupts and ad activity changes, and each use goes through a null check.
    internal var reviewPrompt: AndroidReviewPrompt? = null

    // Read by the banner host; false while stopped and after close.
    internal val bannerForeground: Boolean
        get() = !hidden && !closed
    // Tracks ad attempts by token; begin, presented, impression, dispatchReward, finish,
    // invalidate and expire are called as events arrive, and cleanup runs in close.
    private val rewardPolicy = RewardAttemptPolicy()
    // A supervisor job, so one failed child coroutine does not cancel the other pending writes;
    // close cancels it and with it every coroutine launched in rewardScope.
    private val rewardJob: CompletableJob = SupervisorJob()
    private val rewardScope = CoroutineScope(rewardJob + rewardDispatcher)
    // Set when the reward notice is hidden while a requested ad has not yet closed or granted.
    // While true, audioFlags reports a pause, reconcileEngineReturn waits and deferred reward
    // toasts stay deferred; releaseSoundHold clears it.
    private var soundHeld by mutableStateOf(false)
    // Built during construction with a reader that calls back into this model for its flags; null
    // when no audio factory was given, and every audio call goes through a null check.
    private val audio = audioFactory?.invoke(AudioFlagsReader(this))
    // Null when no viewport factory was given; the slow-view, see-through, turn, zoom and preset
    // actions then change only model state and hints.
    internal val stage = viewportFactory?.invoke()
    // Null while no stage exists.
    internal val gesturePointerSink: GesturePointerSink? = stage?.let {
        // isOpen reads engineReady, which is initialised further down. The sink must not call
        // it while the model is still being constructed.
        ViewportPointerSink(
            stage = it,
            isOpen = { engineReady && !hidden },
            onDown = closeViewMenuAction(this),
            onMoved = flashStageHintAction(cockpit),
        )
    }

    // False until the end of restoreOnce and never reset here. Many actions, the stage frame and
    // the gates depend on it, so a request made earlier is either ignored or recorded as a
    // pre-restore edit.
    var engineReady: Boolean by mutableStateOf(false)
        private set
    // Set once by the frame loop when StageBoot.update reports the boot done; after that the loop
    // counts time toward stageBootUnmounted instead.
    var stageBooted: Boolean by mutableStateOf(false)
        private set
    var stageBootUnmounted: Boolean by mutableStateOf(false)
        private set
    private val stageBoot = StageBoot()
    // Opened through openConfigurationAt or restoreOpenConfiguration; while true, keyboard input
    // is refused, the stage tools are disabled and the prompt frame treats the cockpit as not in
    // use.
    var configurationOpen: Boolean by mutableStateOf(false)
        private set
    // Inspection mode; toggleInspection flips it, and keyboardDown then accepts only escape, arrow
    // and zoom commands.
    var inspecting: Boolean by mutableStateOf(false)
        private set
    var setupOpen: Boolean by mutableStateOf(false)
        private set
    var slowView: Boolean by mutableStateOf(false)
        private set
    var seeThrough: Boolean by mutableStateOf(false)
        private set
    // Starts true; toggleSeeThrough flips this instead of seeThrough while a model is shown or a
    // scene is pending.
    var cutaway: Boolean by mutableStateOf(true)
        private set

    val slowViewShown: Boolean
        get() = inspecting && slowView

    // Set by restoreOnce when a theme was stored and by chooseStudioTheme; its abi value is pushed
    // to the stage on each change.
    var studioTheme: StudioTheme by mutableStateOf(StudioTheme.DEFAULT)
        private set
    // Becomes true at the end of restoreOnce even when nothing was stored, which enables the
    // studio picker.
    var studioThemeRestored: Boolean by mutableStateOf(false)
        private set
    var studioOpen: Boolean by mutableStateOf(false)
        private set

    // True while the sim is paused or any sheet is open; toggleSlowView and toggleSeeThrough do
    // nothing while it holds.
    val stageToolsDisabled: Boolean
        get() = gates.simPaused || configurationOpen || setupOpen || studioOpen

    val studioPickerDisabled: Boolean
        get() = !studioThemeRestored || gates.controlsDisabled

    // Null means the view menu is closed; turning, zooming, picking a preset, toggling inspection
    // and the pointer-down action all close it.
    internal var viewMenu: StageViewMenu? by mutableStateOf<StageViewMenu?>(null)
        private set
    // Engine the reward dialog is about; showRewardDialog sets it to null whenever the phase
    // becomes IDLE and to the given engine otherwise.
    var pendingEngine: Int? by mutableStateOf<Int?>(null)
        private set

    // Written only by updateAdPending: true while a result is awaited or while either the policy
    // or the provider reports an ad covering the screen.
    var adPending: Boolean by mutableStateOf(false)
        private set
    // True from the moment an ad show is requested until the attempt closes or settles.
    internal var adOpening: Boolean by mutableStateOf(false)
        private set
    // Set by showRewardDialog only for a failed PROMPT, and by the preload-failure handling; any
    // other phase clears it.
    var adFailed: Boolean by mutableStateOf(false)
        private set
    // True when the last failure came from consent; cleared when a consent form is presented, when
    // a new load starts after a shown preload failure, and by showRewardDialog whenever the phase
    // is not a failure.
    var adConsentFailed: Boolean by mutableStateOf(false)
        private set

    /** The reward ad failed before its show was requested. */
    val failureBeforePresentation: Boolean
        get() = adFailed && !(activeReward?.showRequested ?: false)

    /** Drives the full-screen reward dialog; IDLE = no dialog. */
    internal var rewardDialogPhase: RewardDialogPhase by mutableStateOf(RewardDialogPhase.IDLE)
        private set
    // Starts true so the first syncPauseBoundary after engineReady turns true renders one unpaused
    // frame, when not paused or hidden; afterwards it mirrors !engineReady.
    private var pauseRestoring = true

    /** The reward has been granted without an ad shown. */
    var grantedWithoutAd: Boolean by mutableStateOf(false)
        private set

    // Engine whose reward toast should show; set once per attempt by notifyRewardOnce or by the
    // deferred path in updateAdPending, and cleared by consumeRewardToast.
    var rewardToastEngine: Int? by mutableStateOf<Int?>(null)
        private set

    // Published by recordEngineReturn when the stored or shown engine yields a return notice;
    // consumeEngineReturnNotice clears it.
    internal var engineReturnNotice: EngineReturnNotice? by mutableStateOf<EngineReturnNotice?>(null)
        private set
    // Starts from the provider's current status, or IDLE without a provider, and then follows the
    // provider's load-status listener.
    internal var adLoadStatus: RewardedAdLoadStatus? by
        mutableStateOf(
            rewardedAdProvider?.loadStatus
                ?: RewardedAdLoadStatus.IDLE,
        )
        private set

    // Starts true and is overwritten by restoreOnce; a failed read also yields true.
    var soundEnabled: Boolean by mutableStateOf(true)
        private set
    // True while the audio runtime reports INTERRUPTED or FAILED.
    var audioInterrupted: Boolean by mutableStateOf(false)
        private set
    // Starts at COMFORT and is changed only by cycleDriveMode; this model stores only the custom
    // axes, not the mode.
    var driveMode: DriveModeId by mutableStateOf(DriveModeId.COMFORT)
        private set
    // Starts at the catalog's custom axes with no override; restoreOnce or changeCustomDrive
    // replaces it, and it feeds the live axes only while driveMode is CUSTOM.
    var customDrive: DriveAxes by
        mutableStateOf(catalog.driveModeAxes(DriveModeId.CUSTOM, null))
        private set
    var leverSize: LeverSize by mutableStateOf(LeverSize.STANDARD)
        private set
    var knobHintShown: Boolean by mutableStateOf(false)
        private set
    var engineTunings: EngineTunings by mutableStateOf(EngineTunings.EMPTY)
        private set

    // Holds pending mode-change effects requested by cycleDriveMode; stepModeFx advances it each
    // frame.
    internal val modeFx = ModeFxController()

    // The three configuration fields are set together by openConfigurationAt; the section is a
    // one-shot target cleared by closeConfiguration or consumeConfigurationSection.
    var configurationTab: ConfigTabId by mutableStateOf(ConfigTabId.ENGINE)
        private set
    var configurationSection: ConfigSection? by mutableStateOf<ConfigSection?>(null)
        private set
    var configurationOpener: ConfigOpener by mutableStateOf(ConfigOpener.SETTINGS)
        private set

    val rewardDialogVisible: Boolean
        get() = rewardDialogPhase != RewardDialogPhase.IDLE

    internal val adProviderAvailable: Boolean
        get() = rewardedAdProvider != null

    /** Input dispatcher for the cockpit. */
    val input: CockpitDispatcher = CockpitDispatcher(
        model = cockpit,
        clutchPedalAmount = clutchPedalAmountAction(catalog),
        haptics = haptics,
        onSettings = openConfigurationAction(this),
        onInspect = toggleInspectionAction(this),
        onViewToggle = toggleViewMenuAction(this),
        onViewChip = pickViewAction(this),
        onSlowView = toggleSlowViewAction(this),
        onSeeThrough = toggleSeeThroughAction(this),
        onDriveMode = cycleDriveModeAction(this),
        onBenchInput = onBenchInputAction(this),
        onAccessibilityAction = onUserActionAction(this),
        beforeIgnition = prepareStartAction(this),
    ).apply {
        // The lambda reads keyboard only when it runs, so the order of declarations does not
        // matter here.
        onCancel = { keyboard.cancel() }
        // Records the ignited engine so that start access holds while it runs; e.g. a pass ending
        // mid-drive leaves needsStartReward false because activeUseEngine still matches.
        onIgnition = {
            activeUseEngine = cockpit.display.engine
            refreshStartAccess()
            audio?.armCues()
        }
        // Drops held keys and keyboard pedals when the engine stops, then tells the prompt.
        onEngineStop = {
            cancelKeyboardInput()
            reviewPrompt?.engineStopped()
        }
        onLeverCue = { audio?.playCue(CueKind.LEVER_THUNK) }
    }

    /** Per-frame flags and step for the render loop. */
    private val frames = EscoreFrameDriver(
        scheduler,
        flags = { FrameFlags(gates.simPaused, hidden) },
    ) { dt, flags ->
        cockpit.onFrame(dt, flags.paused, flags.hidden)
        // The fourth argument is true only while the cockpit is unpaused, visible and free of
        // sheets; the fifth is true while any ad, reward dialog, pending result or sound hold is
        // involved.
        reviewPrompt?.frame(
            dt,
            cockpit.display.running,
            cockpit.display.throttle,
            !flags.paused && !flags.hidden && !configurationOpen && !inspecting && !setupOpen && !studioOpen,
            rewardDialogVisible || adPending || soundHeld ||
                rewardedAdProvider?.isAdCovering == true || rewardedAdProvider?.isConsentCovering == true,
        )
        // Rechecked every frame so that a pass running out is noticed without any event.
        refreshStartAccess()
        // Mode effects advance before the stage frame.
        stepModeFx()
        // The stage advances only after restore and with a positive step, so a zero-length frame
        // does not move it.
        if (engineReady && dt > 0.0) {
            stage?.frame(cockpit.display, dt, flags.paused, flags.hidden)
        }
        // Until the boot is done, StageBoot.update is given readiness, the stage's scene and
        // first-draw state, whether there is no stage at all, and the boot clock.
        if (!stageBooted) {
            stageBooted = stageBoot.update(
                engineReady,
                stage?.scenePending == true,
                stage?.firstDrawn == true,
                stage == null,
                stageBootClockMs,
            )
        } else if (!stageBootUnmounted) {
            // Accumulates frame time in milliseconds, e.g. a 0.016 s frame adds 16.0, until
            // StageBoot.coverUnmounted accepts the total.
            stageBootLeftMs += 1000.0 * dt
            if (StageBoot.coverUnmounted(stageBootLeftMs)) stageBootUnmounted = true
        }
    }

    /** The reward attempt currently awaiting its result, if any. */
    private var activeReward: ActiveRewardAttempt? = null

    // True from watchPendingEngine until a close, failure, grant without ad or invalidation; it
    // keeps adPending true even before anything covers the screen.
    private var awaitingAdResult = false

    // Set at the very end of close; checkOpen, the provider listeners and onAdEvent test it.
    private var closed = false

    // Clutch mode chosen before restore finished; restoreOnce writes it and keeps it instead of
    // applying the stored mode.
    private var clutchModeBeforeRestore: Int? = null

    // Each Write job is the last launched write of its kind; the next write joins it or is handed
    // it, so writes are issued in call order.
    private var clutchWrite: Job? = null

    // Set when the custom axes are edited before restore; restoreOnce then keeps and writes the
    // edited axes rather than the stored ones.
    private var customDriveEditedBeforeRestore = false

    // Restored from storage; cycleDriveMode opens the custom-drive settings only while it is
    // false.
    private var customDriveIntroSeen = false

    // Engine whose toast waits for the ad to stop covering and the sound hold to end;
    // updateAdPending publishes it, and invalidation or notifyRewardOnce drops it.
    private var deferredRewardToast: Int? = null

    private var driveWrite: Job? = null

    // Set by stop when leaving from a visible, uncovered cockpit; reconcileEngineReturn clears it
    // once its checks pass, and restoreOnce clears it when applying the stored engine.
    private var engineReturnPending = false

    private var knobHintWrite: Job? = null

    // Same role as customDriveEditedBeforeRestore, for the lever size.
    private var leverSizeEditedBeforeRestore = false

    private var leverWrite: Job? = null

    // The overlay state seen by the previous syncPauseBoundary, so pause frames and clock traces
    // fire only on a change.
    private var pauseOverlay = false

    // True while the prompt shows a failure that came from a preload rather than from an attempt;
    // only then does a new LOADING status clear the failure.
    private var promptShowsPreloadFailure = false

    // Guards restoreOnce against a second run; reset only when a read is cancelled.
    private var restoreStarted = false

    private var soundWrite: Job? = null

    // Milliseconds counted after the boot is done; see the frame loop.
    private var stageBootLeftMs = 0.0

    private var studioWrite: Job? = null

    // Last interruption state passed to onAudioInterruption, used to release inputs only when an
    // interruption starts.
    private var systemAudioInterrupted = false

    private var tuningWrite: Job? = null

    init {
        // When an ad starts covering, held inputs are released; in both directions the prompt
        // hears of ad activity and adPending is recomputed.
        rewardedAdProvider?.setCoveringChangedListener { covering ->
            if (!closed) {
                if (covering) coverCockpit()
                reviewPrompt?.adActivity()
                updateAdPending()
            }
        }
        // Every status is stored; non-null ones are also checked against an open prompt.
        rewardedAdProvider?.setLoadStatusChangedListener { status ->
            if (!closed) {
                adLoadStatus = status
                status?.let(::promptLoadStatusChanged)
            }
        }
        // A consent form being presented clears any consent failure shown in the prompt.
        rewardedAdProvider?.setConsentPresentationListener {
            adConsentFailed = false
        }
        // Runs on each native refresh: driving haptics run only while ready, visible and with
        // controls enabled, the audio boundary is resynced and the latest core error is observed.
        cockpit.onNativeRefresh = {
            drivingHaptics?.step(engineReady && !hidden && !gates.controlsDisabled)
            audio?.syncBoundary()
            coreErrors.observe(cockpit.lastError)
        }
        audio?.onStatus = { status: EngineAudioStatus ->
            audioInterrupted = status == EngineAudioStatus.INTERRUPTED || status == EngineAudioStatus.FAILED
        }
        // Entropy is drawn once, so backfire pops differ from one session to the next.
        cockpit.seedPopEntropy(popEntropy())
        // Reads engineTunings when called, not when set, so tunings restored or changed later
        // reach the cockpit for any engine id.
        cockpit.storedTuning = { id: Int -> engineTunings.effective(catalog, id).toNative() }
    }

    // Live input is stopped before a new binding is armed.
    fun beginKeyboardBinding(action: KeyboardCommand) {
        input.cancelAll()
        keyboardSettings.begin(action)
    }

    // Capture and reset suspend on the settings store, so they run in the model scope.
    fun captureKeyboardBinding(key: String?) {
        rewardScope.launch { keyboardSettings.capture(key) }
    }

    fun resetKeyboardBindings() {
        // Reset also cancels live input first, like beginKeyboardBinding, then runs the suspending
        // reset in rewardScope.
        input.cancelAll()
        rewardScope.launch { keyboardSettings.reset() }
    }

    // Returns whether the key was consumed. Keys with modifiers, keys while hidden, unfocused or
    // paused, keys with a sheet open and keys with no binding all return false.
    fun keyboardDown(key: String, repeated: Boolean = false, modified: Boolean = false): Boolean {
        checkOpen()
        if (modified || hidden || !windowFocused || gates.simPaused
            || configurationOpen || setupOpen || studioOpen
        ) return false
        val action = keyboardSettings.bindings.command(key) ?: return false
        // While inspecting, only escape, arrow and zoom commands pass; e.g. a bound GEAR_UP key
        // returns false then.
        if (inspecting && action !in setOf(
                KeyboardCommand.ESCAPE, KeyboardCommand.LEFT, KeyboardCommand.RIGHT,
                KeyboardCommand.UP, KeyboardCommand.DOWN,
                KeyboardCommand.ZOOM_IN, KeyboardCommand.ZOOM_OUT,
            )
        ) return false
        // Pedal keys are refused while pedals are disabled, and the clutch key also while the
        // clutch pedal is hidden.
        if (action.pedal != null && (gates.pedalsDisabled ||
                (action == KeyboardCommand.CLUTCH && !cockpit.display.clutchPedalVisible))) return false
        // keyboard.down can return null, and the key is then reported as not consumed; bench input
        // and user action run only for a returned command.
        val pressed = keyboard.down(key, repeated, modified, keyboardSettings.bindings) ?: return false
        onBenchInput()
        onUserAction()
        // A command with a pedal presses that pedal; the other commands map to touch targets,
        // sheets or stage moves, and unlisted commands do nothing.
        pressed.pedal?.let { input.keyboardPedal(it, true) } ?: when (pressed) {
            KeyboardCommand.IGNITION -> input.activate(TouchTarget.Ignition)
            KeyboardCommand.GEAR_UP -> input.activate(TouchTarget.Paddle(1))
            KeyboardCommand.GEAR_DOWN -> input.activate(TouchTarget.Paddle(-1))
            KeyboardCommand.NEUTRAL -> input.activate(TouchTarget.Gear(2))
            KeyboardCommand.SETTINGS -> openConfiguration()
            KeyboardCommand.INSPECT -> toggleInspection()
            KeyboardCommand.ESCAPE -> if (inspecting) toggleInspection() else Unit
            // Each arrow press turns the stage by 28 along one axis; zoom multiplies by 0.92 or
            // 1.08, so one zoom in followed by one zoom out leaves 0.92 × 1.08 = 0.9936 of the
            // start.
            KeyboardCommand.LEFT -> turnStage(-28.0, 0.0)
            KeyboardCommand.RIGHT -> turnStage(28.0, 0.0)
            KeyboardCommand.UP -> turnStage(0.0, -28.0)
            KeyboardCommand.DOWN -> turnStage(0.0, 28.0)
            KeyboardCommand.ZOOM_IN -> zoomStage(0.92)
            KeyboardCommand.ZOOM_OUT -> zoomStage(1.08)
            else -> Unit
        }
        // Checked after the command because the command itself can change the gates; held keys and
        // keyboard pedals are then dropped.
        if (gates.pedalsDisabled) cancelKeyboardInput()
        return true
    }

    fun keyboardUp(key: String): Boolean {
        checkOpen()
        // Releases are not gated like presses, so a key pressed before a sheet opened or focus
        // changed still releases its pedal.
        val action = keyboard.up(key) ?: return false
        action.pedal?.let { input.keyboardPedal(it, false) }
        return true
    }

    /** Drops held keys and silences keyboard pedals. */
    private fun cancelKeyboardInput() {
        keyboard.cancel()
        input.cancelKeyboardPedals()
    }

    // True only with a provider, a pending engine, no pending ad and no show still running for the
    // current attempt. In EXPIRED it is then true; in PROMPT it needs a failure or a finished
    // load, e.g. PROMPT with adLoadStatus LOADING and no failure gives false.
    val canWatchAd: Boolean
        get() = rewardedAdProvider != null &&
            pendingEngine != null &&
            !adPending &&
            activeReward?.let { it.showRequested && !it.closed && !it.granted } != true &&
            when (rewardDialogPhase) {
                RewardDialogPhase.EXPIRED -> true
                RewardDialogPhase.PROMPT ->
                    adFailed || adLoadStatus == RewardedAdLoadStatus.READY || adLoadStatus == RewardedAdLoadStatus.FAILED
                else -> false
            }
    val privacyOptionsRequired get() = rewardedAdProvider?.privacyOptionsRequired == true

    internal val bannerProvider: RewardedEngineAdProvider? get() = rewardedAdProvider
    // Built fresh on every read from the current fields; the last flag combines the saved-setup
    // and studio sheets.
    internal val gates get() = CockpitGates(engineReady, rewardDialogVisible, rewardDialogVisible && adPending,
        configurationOpen, inspecting, cockpit.display.running, setupOpen || studioOpen)
    val setupButtonDisabled: Boolean get() = !engineReady || configurationOpen || inspecting ||
        adPending || rewardDialogVisible || studioOpen
    /** Whether the PC control pad is obscured by an overlay. */
    val pcControlsCovered: Boolean get() = configurationOpen || setupOpen || studioOpen || adPending ||
        rewardDialogVisible || !engineReady

    // The three flags are: sound turned off, paused (sim paused or sound held), and hidden.
    internal fun audioFlags() = EngineAudioFlags(!soundEnabled, gates.simPaused || soundHeld, hidden)

    private fun checkOpen() {
        // Throws IllegalStateException when called off the owning thread or after close.
        check(Thread.currentThread() === owner) { "app model called from another thread" }
        check(!closed) { "app model is closed" }
    }

    // Starts the boot cover timing at the current boot clock and returns the status delay
    // StageBoot reports for that same instant.
    internal fun stageBootAppear(): Long {
        val now = stageBootClockMs()
        stageBoot.appear(now)
        return stageBoot.statusDelayMs(now)
    }

    internal fun holdStageBoot(ms: Long) {
        // Negative values become zero.
        stageBoot.minimumMs = ms.coerceAtLeast(0L)
    }

    // Loads every saved setting once; a failed read falls back to its default, while
    // cancellation re-arms the restore so it can run again.
    suspend fun restoreOnce() {
        checkOpen()
        // Set before the first suspension, so a call made while a restore is suspended returns at
        // once.
        if (restoreStarted) return
        restoreStarted = true
        try {
            // Keyboard bindings are restored first and, unlike the reads below, any
            // non-cancellation failure propagates out of restoreOnce with restoreStarted still
            // set.
            keyboardSettings.restore()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        }
        // Taken before the suspending reads and later passed to canApplyStoredEngine, which
        // decides whether the stored engine may still be applied after whatever the cockpit did
        // meanwhile.
        val restoreRevision = cockpit.revision
        val restored = try {
            restoreLast()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        val soundEnabled = try {
            restoreSound()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            true
        }
        val restoredCustomDrive = try {
            restoreCustomDrive()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            CustomDriveRestore.Missing
        }
        val restoredIntroSeen = try {
            restoreCustomDriveIntroSeen()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            false
        }
        val restoredClutchMode = try {
            restoreClutchMode()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        val restoredLeverSize = try {
            restoreLeverSize()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        val restoredKnobHintShown = try {
            restoreKnobHintShown()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            false
        }
        val restoredEngineTunings = try {
            restoreEngineTunings()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        val restoredTheme = try {
            restoreStudioTheme()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        // The model may have been closed while suspended; this throws instead of touching released
        // state.
        checkOpen()
        // An unknown stored key or no stored engine falls back to the catalog default.
        val restoredEngine = restored?.let {
            catalog.engineForKey(it.engineId)
        } ?: catalog.defaultEngine
        val restoredPasses = try {
            restorePasses()
        } catch (e: CancellationException) {
            restoreStarted = false
            throw e
        } catch (e: Exception) {
            null
        }
        checkOpen()
        // Passes are rebuilt from the stored text at the current wall time.
        enginePasses = EnginePasses(paidEngineIds, restoredPasses, wallNowMs())
        val restoredReturnNotice = enginePasses.returnNotice(
            restoredEngine.key,
            wallNowMs(),
        )
        // When the stored engine yields a return notice, the default engine is applied instead.
        val appliedEngine = restoredReturnNotice
            ?.let { catalog.defaultEngine }
            ?: restoredEngine
        engineTunings = EngineTuningCodec.parse(restoredEngineTunings, catalog)
        // When the cockpit refuses, the stored engine and its notice are skipped; the tuning,
        // sound and other settings below still apply.
        if (cockpit.canApplyStoredEngine(restoreRevision)) {
            engineReturnPending = false
            if (cockpit.display.engine != appliedEngine.id) {
                cockpit.settleControls()
                cockpit.setEngine(appliedEngine.id)
            }
            restoredReturnNotice?.let { recordEngineReturn(it) }
        }
        // Uses the engine actually shown, which differs from appliedEngine when the apply above
        // was skipped; an engine with no stored row gets null.
        cockpit.setEngineTuning(engineTunings.get(cockpit.display.engine).let {
            it?.toNative()
        })
        this.soundEnabled = soundEnabled
        // Saved axes are applied, Broken data resets to the catalog's custom axes and Missing
        // keeps the current axes; all three are skipped when the user edited the axes before
        // restore.
        if (!customDriveEditedBeforeRestore) when (val restoredMode = restoredCustomDrive) {
            is CustomDriveRestore.Saved -> customDrive = restoredMode.axes
            CustomDriveRestore.Broken -> {
                customDrive = catalog.driveModeAxes(DriveModeId.CUSTOM, null)
            }
            CustomDriveRestore.Missing -> Unit
        }
        if (customDriveEditedBeforeRestore) {
            val edited = customDrive
            persistDrive { rememberCustomDrive(edited) }
        }
        customDriveIntroSeen = restoredIntroSeen
        // A mode chosen before restore is written and kept; otherwise a stored mode is applied,
        // with anything outside 0 and 1 turned into 0, e.g. a stored 5 applies mode 0.
        clutchModeBeforeRestore?.also {
            persistClutch { rememberClutchMode(it) }
            clutchModeBeforeRestore = null
        } ?: restoredClutchMode?.let { mode ->
            val appliedMode = mode.takeIf { it in 0 until 2 }
                ?: 0
            if (cockpit.display.clutchMode != appliedMode) {
                cockpit.setClutchMode(appliedMode)
            }
        }
        restoredLeverSize?.let { if (!leverSizeEditedBeforeRestore) leverSize = it }
        // A lever size edited before restore wins over any stored size and is written back.
        if (leverSizeEditedBeforeRestore) {
            val edited = leverSize
            persistLever { rememberLeverSize(edited) }
        }
        // A hint shown before restore stays shown even if storage says otherwise.
        knobHintShown = knobHintShown || restoredKnobHintShown
        restoredTheme?.let { studioTheme = it }
        // The stage gets the theme even when none was stored.
        stage?.studioTheme = studioTheme.abi
        studioThemeRestored = true
        // Set before the reconcile and pause sync, since both return early or act differently
        // while engineReady is false.
        engineReady = true
        reconcileEngineReturn()
        syncPauseBoundary()
        audio?.syncBoundary()
        // When still hidden, start() starts audio later.
        if (!hidden) {
            audio?.start()
        }
    }

    fun start() {
        checkOpen()
        hidden = false
        SimClockTrace.foreground()
        // A late-reward deadline may have passed while in the background, so it is checked before
        // anything else reacts.
        refreshRewardWindow()
        // A return marked pending by stop is settled here if nothing covers the cockpit.
        reconcileEngineReturn()
        rewardedAdProvider?.onForeground()
        rewardedAdProvider?.preload()
        frames.start()
        // Before restore finishes, audio waits for restoreOnce to start it.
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
        if (checkPassOnReturn && !hidden &&
            rewardedAdProvider?.isAdCovering != true &&
            rewardedAdProvider?.isConsentCovering != true
        ) {
            // The return check is skipped when an ad or consent sheet covers the app at stop time,
            // so leaving for an ad does not mark a return.
            engineReturnPending = true
        }
        hidden = true
        SimClockTrace.background()
        rewardedAdProvider?.onBackground()
        audio?.stop()
        stage?.stop()
        // Held inputs must not stay down after the return.
        input.cancelAll()
        cockpit.releaseHeldInputs()
        // The cockpit is told of hiding with the current pause gate, and the frame driver stops
        // last.
        cockpit.onHidden(gates.simPaused)
        frames.stop()
    }

    /**
     * Settles a pending engine return once the cockpit is visible and nothing covers it.
     * A return notice switches the cockpit to the default engine.
     */
    private fun reconcileEngineReturn() {
        // Called from start, restoreOnce, showRewardDialog and updateAdPending; it acts only once
        // every blocker is gone, so the first call with the cockpit visible and uncovered does the
        // work.
        if (!engineReturnPending || !engineReady || hidden ||
            rewardDialogVisible || adPending || soundHeld
        ) return
        // Wait until neither an ad nor the consent sheet covers the cockpit.
        if (rewardedAdProvider?.isAdCovering == true) return
        if (rewardedAdProvider?.isConsentCovering == true) return
        // Cleared before the engine lookup, so an unknown shown engine ends the pending return
        // without a switch.
        engineReturnPending = false
        val engine = catalog.engines.getOrNull(cockpit.display.engine) ?: return
        // Without a notice the same engine is set again after controls settle; with one, the
        // default engine replaces it.
        val notice = enginePasses.returnNotice(engine.key, wallNowMs())
        // Clear every held input before the engine changes.
        activeUseEngine = null
        input.cancelAll()
        cockpit.releaseHeldInputs()
        cockpit.settleControls()
        cockpit.setEngine((if (notice != null) catalog.defaultEngine else engine).id)
        refreshStartAccess()
        if (notice != null) recordEngineReturn(notice)
    }

    /** Publishes the notice and stores the engine return without letting cancellation cut it short. */
    private fun recordEngineReturn(notice: EngineReturnNotice) {
        // The notice is published at once; the call inside runs under NonCancellable, so once
        // started it completes even if close cancels rewardScope.
        engineReturnNotice = notice
        rewardScope.launch {
            withContext(NonCancellable) { recordEngineReturn() }
        }
    }

    internal fun consumeEngineReturnNotice() {
        checkOpen()
        engineReturnNotice = null
    }

    fun pause() {
        checkOpen()
        // Pausing only releases held inputs; the cockpit stays visible and the frame driver keeps
        // running.
        coverCockpit()
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        checkOpen()
        windowFocused = hasFocus
        if (!hasFocus) {
            // Only losing focus releases inputs; regaining it just updates the flag.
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
        // Only the start of an interruption releases held inputs; repeated active reports do
        // nothing more.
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
            rewardedAdProvider?.isAdCovering != true &&
            rewardedAdProvider?.isConsentCovering != true &&
            input.pressed.isEmpty() && input.captured.isEmpty()

    /** Each write waits for the previous one, so the latest choice is stored last. */
    fun changeSoundEnabled(enabled: Boolean) {
        checkOpen()
        // Ignored before restore and when unchanged; the audio boundary is synced before the write
        // starts, so the change is heard at once.
        if (!engineReady || soundEnabled == enabled) return
        soundEnabled = enabled
        audio?.syncBoundary()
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
        // Nothing happens while the settings gate is closed or the sheet is already open, so a
        // second open keeps the first tab and section.
        if (gates.settingsDisabled || configurationOpen) return
        configurationTab = tab
        configurationSection = section
        configurationOpener = opener
        // Live and held inputs are released before the sheet shows.
        input.cancelAll()
        cockpit.releaseHeldInputs()
        configurationOpen = true
        audio?.syncBoundary()
    }

    /** Reopens the configuration; allowed only before the engine state is restored. */
    fun restoreOpenConfiguration(tab: ConfigTabId = ConfigTabId.ENGINE) {
        checkOpen()
        // Throws IllegalStateException once restore has begun or finished; unlike
        // openConfigurationAt it skips the gates, input release and audio sync.
        check(!restoreStarted && !engineReady) {
            "configuration must be restored before engine state"
        }
        configurationTab = tab
        configurationOpen = true
    }

    fun closeConfiguration() {
        checkOpen()
        // The section is cleared with the sheet; the tab is kept for the next open.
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
        // Ignored while controls are disabled.
        if (gates.controlsDisabled) return
        // The next mode's axes come from the catalog, with customDrive passed in for the custom
        // mode.
        val next = driveMode.next()
        val axes = catalog.driveModeAxes(next, customDrive)
        driveMode = next
        cockpit.setDriveAxes(axes)
        haptics.play(next.haptic)
        // The effect request carries whether the new valve level is SPORT_PLUS.
        modeFx.request(next, axes.valve == ValveLevel.SPORT_PLUS)
        // The first switch to the custom mode opens its settings once.
        if (next == DriveModeId.CUSTOM && !customDriveIntroSeen) {
            // Marked seen before the write, so a failed write still opens the sheet only once per
            // run; the sheet opens on the transmission tab at the custom-drive section.
            customDriveIntroSeen = true
            persistDrive { rememberCustomDriveIntroSeen() }
            openConfigurationAt(
                ConfigTabId.TRANSMISSION,
                ConfigSection.CUSTOM_DRIVE,
                ConfigOpener.DRIVE_MODE,
            )
        }
    }

    fun changeCustomDrive(change: DriveAxisChange) {
        checkOpen()
        // No engineReady check: edits before restore are kept, flagged and written back by
        // restoreOnce. A change that leaves the axes equal is ignored.
        val next = change.applyTo(customDrive)
        if (next == customDrive) return
        customDrive = next
        if (!engineReady) customDriveEditedBeforeRestore = true
        persistDrive { rememberCustomDrive(next) }
        // The live axes change only in the custom mode; otherwise the new axes wait until that
        // mode comes round.
        if (driveMode == DriveModeId.CUSTOM) {
            cockpit.setDriveAxes(catalog.driveModeAxes(DriveModeId.CUSTOM, next))
        }
    }

    internal fun stepModeFx() {
        // Called every frame; returns at once while no effect is pending.
        if (modeFx.idle) return
        modeFx.step(
            nowMs = modeFxClockMs(),
            blocked = configurationOpen || gates.simPaused,
            hidden = hidden,
            reducedMotion = reducedMotion(),
        ) { standstillBlip ->
            val applied = cockpit.modeSweepReadyNow()
            // Arms the standstill blip when asked; the callback returns whether the mode sweep
            // could apply now.
            if (standstillBlip) cockpit.armStandstillBlip()
            applied
        }
    }

    val knobHintEligible: Boolean
        get() = !knobHintShown && !gates.controlsDisabled && !hidden

    // A second call does nothing; each write is chained after the previous hint write.
    fun markKnobHintShown() {
        checkOpen()
        if (knobHintShown) return
        knobHintShown = true
        val previous = knobHintWrite
        knobHintWrite = rewardScope.launch {
            previous?.join()
            persistKnobHintShown()
        }
    }

    fun changeLeverSize(size: LeverSize) {
        checkOpen()
        // Same pre-restore rule as changeCustomDrive: an early edit wins over the stored size.
        if (leverSize == size) return
        leverSize = size
        if (!engineReady) leverSizeEditedBeforeRestore = true
        persistLever { rememberLeverSize(size) }
    }

    // Each write waits for the previous write of the same kind to finish.
    private fun persistLever(write: suspend () -> Boolean) {
        // The previous job is handed to the two-argument overload, which runs in rewardScope;
        // persistDrive and persistClutch follow the same pattern.
        val previous = leverWrite
        leverWrite =
                rewardScope.launch {
                    persistLever(previous, write)
                }
    }
    private fun persistDrive(write: suspend () -> Boolean) {
        val previous = driveWrite
        driveWrite =
                rewardScope.launch {
                    persistDrive(previous, write)
                }
    }
    private fun persistClutch(write: suspend () -> Boolean) {
        val previous = clutchWrite
        clutchWrite =
                rewardScope.launch {
                    persistClutch(previous, write)
                }
    }

    private fun promptLoadStatusChanged(status: RewardedAdLoadStatus) {
        // Reacts only while the prompt is open for a pending engine with no attempt running; an
        // attempt's own failure is handled in onAdEvent.
        val provider = rewardedAdProvider ?: return
        if (rewardDialogPhase != RewardDialogPhase.PROMPT || pendingEngine == null || activeReward != null) {
            return
        }
        when (status) {
            RewardedAdLoadStatus.FAILED -> {
                val failure = provider.preloadFailure ?: return
                // A NO_INVENTORY preload failure, a missing failure and an already shown failure
                // are not shown; others mark the prompt failed and report the failure as shown to
                // the provider.
                if (adFailed || failure == AdPreloadFailure.NO_INVENTORY) return
                adFailed = true
                adConsentFailed = failure == AdPreloadFailure.CONSENT
                promptShowsPreloadFailure = true
                provider.preloadFailureShown()
            }
            // A new load after a shown preload failure clears that failure from the prompt.
            RewardedAdLoadStatus.LOADING ->
                    if (promptShowsPreloadFailure) {
                        promptShowsPreloadFailure = false
                        adFailed = false
                        adConsentFailed = false
                    }
            else -> Unit
        }
    }

    private fun hasStartAccess(): Boolean {
        // An id outside the catalog has no access. Access holds for the default engine, the engine
        // started by ignition, or one with an active pass at the current wall time.
        val engine = catalog.engines.getOrNull(cockpit.display.engine) ?: return false
        return engine.id == catalog.defaultEngine.id ||
                activeUseEngine == engine.id ||
                enginePasses.active(engine.key, wallNowMs())
    }

    private fun refreshStartAccess() {
        needsStartReward = !hasStartAccess()
    }

    // Drops the current attempt: its diagnostic is recorded, the policy forgets its token, timers
    // stop, a show not yet requested is cancelled at the provider, and the sound hold and
    // adPending are refreshed.
    private fun invalidateActiveReward(
            reason: AdDiagnosticEvent = AdDiagnosticEvent.INVALIDATED_SELECTION
    ) {
        deferredRewardToast = null
        activeReward?.let {
            diagnostics.recordSafely(reason, it.diagnosticId)
            rewardPolicy.invalidate(it.token)
            it.cancelTimers()
            if (!it.showRequested) rewardedAdProvider?.cancelBeforeShow()
        }
        activeReward = null
        awaitingAdResult = false
        releaseSoundHold()
        updateAdPending()
    }

    fun selectEngine(engine: Int) {
        checkOpen()
        // UNDISPATCHED runs requestEngine on the calling thread up to its first suspension, so the
        // engine switch happens before selectEngine returns.
        rewardScope.launch(start = CoroutineStart.UNDISPATCHED) { requestEngine(engine) }
    }

    fun showPrivacyOptions() {
        checkOpen()
        if (privacyOptionsRequired) rewardedAdProvider?.showPrivacyOptions()
    }

    suspend fun requestEngine(engine: Int) {
        checkOpen()
        // Ignored before restore and while the reward dialog is up. An unknown engine index is
        // ignored, but the configuration sheet closes for any known one, even the current engine.
        if (!engineReady || rewardDialogVisible) return
        val requested = catalog.engines.getOrNull(engine) ?: return
        val currentEngine = catalog.engines.getOrNull(cockpit.display.engine) ?: catalog.defaultEngine
        configurationOpen = false
        if (requested.id == currentEngine.id) return
        invalidateActiveReward()
        input.cancelAll()
        cockpit.releaseHeldInputs()
        // Read before the switch; the pass state at that moment decides whether the choice is
        // remembered.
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
        // Returns true to let ignition go ahead; while not ready, hidden or with controls disabled
        // it returns false with no dialog.
        if (engineReady && !hidden && !gates.controlsDisabled) {
            refreshStartAccess()
            if (!needsStartReward) return true
            // Without start access, prompt for a rewarded ad; without a provider the prompt shows a failure.
            cockpit.settleControls()
            // The dialog targets the engine now shown, and the method still returns false, so
            // ignition waits for the reward.
            showRewardDialog(
                    RewardDialogPhase.PROMPT,
                    cockpit.display.engine,
                    failed = rewardedAdProvider == null,
            )
            rewardedAdProvider?.preloadForPrompt()
        }
        return false
    }

    private fun showRewardDialog(
            phase: RewardDialogPhase,
            engine: Int? = activeReward?.engine,
            failed: Boolean = false
    ) {
        // Every phase change also refreshes the failure flags, clears grantedWithoutAd unless the
        // phase is DONE, and resyncs the engine return, pause boundary and audio.
        rewardDialogPhase = phase
        pendingEngine = if (phase == RewardDialogPhase.IDLE) null else engine
        adFailed = failed && phase == RewardDialogPhase.PROMPT
        promptShowsPreloadFailure = false
        if (!adFailed) adConsentFailed = false
        if (phase != RewardDialogPhase.DONE) grantedWithoutAd = false
        reconcileEngineReturn()
        syncPauseBoundary()
        audio?.syncBoundary()
    }

    private fun syncPauseBoundary() {
        // Gates are read once so every decision below sees one snapshot.
        val gates = this.gates
        val overlay = gates.pendingEngine || gates.adPending
        val ready = gates.engineReady
        val restoring = !ready
        // Reacts to edges: e.g. when the overlay goes from false to true, one paused zero-length
        // frame is rendered and the pause trace fires; a true-to-true call does neither.
        val shouldPause = overlay && !pauseOverlay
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
        // Clears the hold only when set, so audio resyncs only on a change.
        if (soundHeld) {
            soundHeld = false
            audio?.syncBoundary()
        }
    }

    fun cancelPendingEngine() {
        checkOpen()
        if (!rewardDialogVisible) return
        // In the DONE phase, cancelling acts as confirming the notice.
        if (rewardDialogPhase == RewardDialogPhase.DONE) {
            confirmRewardNotice()
            return
        }
        val reward = activeReward
        when {
            // Once the ad show was requested, only the notice is hidden and the attempt keeps running.
            reward?.showRequested == true -> {
                diagnostics.recordSafely(AdDiagnosticEvent.NOTICE_HIDDEN, reward.diagnosticId)
                showRewardDialog(RewardDialogPhase.IDLE)
                if (!(reward.closed || reward.granted)) {
                    // Audio stays held until bench input or the end of the attempt, while the ad
                    // may still be on screen.
                    soundHeld = true
                    audio?.syncBoundary()
                }
            }
            else -> {
                // Before a show request the attempt is dropped entirely and a new preload starts.
                invalidateActiveReward(AdDiagnosticEvent.INVALIDATED_CANCEL)
                showRewardDialog(RewardDialogPhase.IDLE)
                rewardedAdProvider?.preload()
            }
        }
        updateAdPending()
    }

    fun confirmRewardNotice() {
        checkOpen()
        if (rewardDialogPhase != RewardDialogPhase.DONE) return
        activeReward?.let {
            diagnostics.recordSafely(
                    AdDiagnosticEvent.INVALIDATED_ACKNOWLEDGEMENT,
                    it.diagnosticId
            )
        }
        showRewardDialog(RewardDialogPhase.IDLE)
        // Runs after the phase is IDLE; activeReward is still set here, so endRewardedRequest
        // finishes it.
        endRewardedRequest(activeReward)
    }

    private fun endRewardedRequest(reward: ActiveRewardAttempt?) {
        // Finishes the attempt as dismissed, invalidates its token so no later event counts, and
        // tells the provider the ad is closed before preloading the next.
        reward?.cancelTimers()
        reward?.let {
            it.closed = true
            rewardPolicy.finish(it.token, RewardFinishReason.DISMISSED, adClockMs())
            rewardPolicy.invalidate(it.token)
        }
        activeReward = null
        awaitingAdResult = false
        rewardedAdProvider?.confirmClosed()
        releaseSoundHold()
        updateAdPending()
        rewardedAdProvider?.preload()
    }

    fun consumeRewardToast() {
        checkOpen()
        rewardToastEngine = null
    }

    fun watchPendingEngine() {
        checkOpen()
        // Runs first so an expired deadline shows EXPIRED before canWatchAd is checked.
        refreshRewardWindow()
        val engine = pendingEngine ?: return
        if (!canWatchAd) return
        val provider = rewardedAdProvider ?: run {
            adFailed = true
            return
        }
        // A retry replaces the earlier attempt; its timers stop and activeReward moves to the new
        // attempt, so events for the old token count as not current.
        activeReward?.let {
            diagnostics.recordSafely(AdDiagnosticEvent.INVALIDATED_RETRY, it.diagnosticId)
            it.cancelTimers()
        }
        // The new token ties every later event to this attempt.
        val token = rewardPolicy.begin(engine, adClockMs())
        val attempt = ActiveRewardAttempt(token = token, engine = engine)
        activeReward = attempt
        diagnostics.recordSafely(AdDiagnosticEvent.REQUEST_STARTED, attempt.diagnosticId)
        awaitingAdResult = true
        releaseSoundHold()
        showRewardDialog(RewardDialogPhase.PROMPT, engine)
        updateAdPending()
        // An exception from show is treated as a Failed event for this attempt.
        try {
            traceAdEvent(AdQaTrace.Event.WATCH_REQUEST)
            provider.show(attempt.diagnosticId) { event -> onAdEvent(token, attempt.diagnosticId, event) }
        } catch (e: Exception) {
            onAdEvent(token, attempt.diagnosticId, RewardedAdEvent.Failed)
        }
    }

    private fun onAdEvent(token: Long, diagnosticId: UUID, event: RewardedAdEvent) {
        // Every event is recorded for diagnostics before any other check.
        diagnostics.recordSafely(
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
        // After close, only a reward is noted as ignored; nothing else changes.
        if (closed) {
            if (event == RewardedAdEvent.EarnedReward) {
                diagnostics.recordSafely(AdDiagnosticEvent.REWARD_IGNORED_STALE, diagnosticId)
            }
            return
        }
        // Throws IllegalStateException if the provider calls back off the owning thread.
        check(Thread.currentThread() == owner) { "reward callback must run on the app thread" }
        refreshRewardWindow()
        val now = adClockMs()
        val attempt = activeReward
        // An event is current only when its token matches the active attempt.
        val current = attempt != null && token == attempt.token
        if (!current) {
            if (event == RewardedAdEvent.EarnedReward) {
                diagnostics.recordSafely(AdDiagnosticEvent.REWARD_IGNORED_STALE, diagnosticId)
            }
            // Close and show-failure events for old tokens still finish that token in the policy,
            // release the sound hold when no attempt is active, and start a preload.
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
                rewardPolicy.presented(token, now)
                // dispatchReward calls confirmReward when it accepts and returns null otherwise; a
                // refusal is recorded as a duplicate, an expired window or ineligibility, checked
                // in that order.
                val accepted = rewardPolicy.dispatchReward(token, now) { grant ->
                    confirmReward(grant, active)
                }
                if (accepted == null) {
                    diagnostics.recordSafely(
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
                if (!active.showRequested && !active.granted) {
                    // The consent flag is taken from the provider only when nothing was requested
                    // or granted yet.
                    adConsentFailed = rewardedAdProvider?.lastFailureWasConsent == true
                }
                finishWithoutClose(active, RewardFinishReason.FAILED, now)
            }
            RewardedAdEvent.NoInventory -> {
                traceAdEvent(AdQaTrace.Event.MODEL_FAILED)
                // No inventory while the dialog is visible and nothing has been requested, granted
                // or expired grants the engine without an ad; otherwise it counts as a failure.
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
        // Every current event ends by recomputing adPending.
        updateAdPending()
    }

    private fun actualAdClosed(attempt: ActiveRewardAttempt, reason: RewardFinishReason, now: Long) {
        // True when this attempt had already closed, so the checking phase below starts only on
        // the first close.
        val late = attempt.closed
        attempt.showRequested = true
        attempt.closed = true
        attempt.settled = true
        awaitingAdResult = false
        // finish may return a grant for this token, which is confirmed at once.
        rewardPolicy.finish(attempt.token, reason, now)?.grant?.let { grant ->
            try {
                confirmReward(grant, attempt)
            } catch (e: Exception) {
                // A failed confirmation must not keep the ad from closing.
            }
        }
        releaseSoundHold()
        // Branches in order: a grant ends the dialog with a toast; an expired attempt only
        // preloads; a show failure returns to a failed prompt; a first close that is none of these
        // enters CHECKING when the dialog is visible.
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
            !late -> {
                if (rewardDialogVisible) showRewardDialog(RewardDialogPhase.CHECKING, attempt.engine)
                // A close without a timeout opens the late-reward window; CHECKING lasts
                // REWARD_CHECK_GRACE_MS, 5000 ms, before finishCheck moves it to PENDING if no
                // reward came.
                if (!attempt.timedOut) scheduleLateExpiry(attempt)
                attempt.checkingTimer?.cancel()
                attempt.checkingTimer = rewardTimers?.after(REWARD_CHECK_GRACE_MS) {
                    attempt.checkingTimer = null
                    if (activeReward === attempt && !attempt.granted) finishCheck(attempt)
                }
                // Without a timer scheduler the check finishes at once.
                if (rewardTimers == null) finishCheck(attempt)
            }
        }
    }

    private fun finishCheck(attempt: ActiveRewardAttempt) {
        // Expiry is refreshed first; only an unexpired attempt moves CHECKING to PENDING and
        // preloads.
        refreshRewardWindow()
        if (!attempt.expired) {
            if (rewardDialogPhase == RewardDialogPhase.CHECKING) {
                showRewardDialog(RewardDialogPhase.PENDING, attempt.engine)
                diagnostics.recordSafely(AdDiagnosticEvent.NOTICE_PENDING, attempt.diagnosticId)
            }
            rewardedAdProvider?.preload()
        }
    }

    private fun finishWithoutClose(attempt: ActiveRewardAttempt, reason: RewardFinishReason, now: Long) {
        // Marks the attempt settled without a close. An ungranted timeout before any show request
        // is invalidated instead of finished; other ungranted endings finish with their reason and
        // show a failed prompt if the dialog is visible.
        attempt.settled = true
        awaitingAdResult = false
        if (reason == RewardFinishReason.TIMED_OUT) attempt.timedOut = true
        if (!attempt.granted) {
            if (reason == RewardFinishReason.TIMED_OUT && !attempt.showRequested) {
                rewardPolicy.invalidate(attempt.token)
            } else {
                rewardPolicy.finish(attempt.token, reason, now)
            }
            if (rewardDialogVisible) showRewardDialog(RewardDialogPhase.PROMPT, attempt.engine, failed = true)
            // A timeout after the show was requested still opens a late-reward window.
            if (reason == RewardFinishReason.TIMED_OUT && attempt.showRequested) scheduleLateExpiry(attempt)
        }
    }

    private fun scheduleLateExpiry(attempt: ActiveRewardAttempt) {
        // Scheduled once per attempt. Example: with adClockMs at 10000, the deadline becomes 10000
        // + LATE_REWARD_WINDOW_MS; the timer only calls refreshRewardWindow, which does the
        // expiry.
        if (attempt.rewardDeadlineMs != null) return
        attempt.rewardDeadlineMs = adClockMs() + RewardAttemptPolicy.LATE_REWARD_WINDOW_MS
        attempt.expiryTimer = rewardTimers?.after(RewardAttemptPolicy.LATE_REWARD_WINDOW_MS) {
            attempt.expiryTimer = null
            if (activeReward === attempt) refreshRewardWindow()
        }
    }

    private fun refreshRewardWindow() {
        // Expiry is checked lazily, on start, on watch, on every ad event, in finishCheck and when
        // the timer fires; it does nothing without a deadline, after a grant, or before the
        // deadline.
        val attempt = activeReward ?: return
        val deadline = attempt.rewardDeadlineMs ?: return
        if (attempt.granted || attempt.expired || adClockMs() < deadline) return
        attempt.expired = true
        diagnostics.recordSafely(AdDiagnosticEvent.REWARD_WINDOW_EXPIRED, attempt.diagnosticId)
        attempt.cancelTimers()
        rewardPolicy.expire(adClockMs())
        if (rewardDialogVisible) {
            showRewardDialog(RewardDialogPhase.EXPIRED, attempt.engine)
            diagnostics.recordSafely(AdDiagnosticEvent.NOTICE_EXPIRED, attempt.diagnosticId)
        }
        // The hold is released and a preload started only when the show was never requested or the
        // ad already closed.
        if (!attempt.showRequested || attempt.closed) {
            releaseSoundHold()
            rewardedAdProvider?.preload()
        }
        updateAdPending()
    }

    private fun confirmReward(grant: RewardGrant, attempt: ActiveRewardAttempt) {
        // A grant for an engine outside the catalog is dropped without marking the attempt
        // granted.
        val engine = catalog.engines.getOrNull(grant.engine) ?: return
        attempt.granted = true
        diagnostics.recordSafely(
            if (grant.late) AdDiagnosticEvent.LATE_REWARD_ACCEPTED else AdDiagnosticEvent.REWARD_ACCEPTED,
            attempt.diagnosticId,
        )
        val savedPasses = applyGrantedEngine(engine, attempt)
        if (attempt.closed) releaseSoundHold()
        // With the dialog hidden, the toast shows now if the ad closed or else waits in
        // deferredRewardToast; with it visible, a closed ad ends the dialog and an open one shows
        // DONE.
        if (!rewardDialogVisible) {
            if (attempt.closed) notifyRewardOnce(attempt) else deferredRewardToast = engine.id
            if (attempt.closed) rewardedAdProvider?.preload()
        } else if (attempt.closed) {
            notifyRewardOnce(attempt)
            showRewardDialog(RewardDialogPhase.IDLE)
            rewardedAdProvider?.preload()
        } else {
            showRewardDialog(RewardDialogPhase.DONE, engine.id)
        }
        // The passes text taken at grant time is what gets stored.
        persistGrantedEngine(engine, savedPasses, attempt)
    }

    private fun notifyRewardOnce(attempt: ActiveRewardAttempt) {
        // Guards against two toasts for one attempt.
        if (attempt.notified) return
        attempt.notified = true
        rewardToastEngine = attempt.engine
        deferredRewardToast = null
    }


    private fun grantWithoutAd(attempt: ActiveRewardAttempt) {
        // Used only for no inventory at the prompt; the token is invalidated so no later event can
        // grant again.
        val engine = catalog.engines.getOrNull(attempt.engine) ?: return
        attempt.settled = true
        attempt.granted = true
        awaitingAdResult = false
        rewardPolicy.invalidate(attempt.token)
        diagnostics.recordSafely(AdDiagnosticEvent.AD_UNAVAILABLE_GRANTED, attempt.diagnosticId)
        val savedPasses = applyGrantedEngine(engine, attempt)
        showRewardDialog(RewardDialogPhase.DONE, engine.id)
        grantedWithoutAd = true
        persistGrantedEngine(engine, savedPasses, attempt)
    }

    private fun applyGrantedEngine(engine: EngineDescriptor, attempt: ActiveRewardAttempt): String {
        // Pending checking and expiry timers stop so they cannot move the dialog after the grant.
        attempt.checkingTimer?.cancel()
        attempt.checkingTimer = null
        attempt.expiryTimer?.cancel()
        attempt.expiryTimer = null
        cockpit.settleControls()
        cockpit.setEngine(engine.id)
        // The diagnostic records whether the cockpit actually shows the engine after setEngine.
        diagnostics.recordSafely(
            if (cockpit.display.engine == engine.id) AdDiagnosticEvent.ENGINE_APPLIED
            else AdDiagnosticEvent.ENGINE_APPLY_FAILED,
            attempt.diagnosticId,
        )
        // Grants on a copy and then assigns it, so the state holder sees the change; the encoded
        // text is returned for storage.
        val next = enginePasses.copy()
        next.grant(engine.key, wallNowMs())
        enginePasses = next
        refreshStartAccess()
        diagnostics.recordSafely(AdDiagnosticEvent.PASS_GRANTED, attempt.diagnosticId)
        traceAdEvent(AdQaTrace.Event.ENGINE_CONFIRMED)
        return enginePasses.encoded()
    }

    private fun persistGrantedEngine(engine: EngineDescriptor, savedPasses: String, attempt: ActiveRewardAttempt) {
        // The write runs under NonCancellable, so closing the model does not cut a started write
        // short; other failures are only traced and recorded.
        rewardScope.launch {
            try {
                withContext(NonCancellable) {
                    persistGrantedEnginePasses(savedPasses, attempt, engine)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                traceAdEvent(AdQaTrace.Event.ENGINE_PERSIST_FAILED)
                diagnostics.recordSafely(AdDiagnosticEvent.ENGINE_PERSIST_FAILED, attempt.diagnosticId)
            }
        }

    }

    internal fun onBenchInput() {
        // Cockpit input matters here only while sound is held behind a hidden notice, and an
        // attempt still waiting for its ad to show keeps the hold.
        if (!soundHeld || rewardDialogVisible) return
        val reward = activeReward
        if (reward != null && !reward.shown && !reward.settled && !reward.closed) return
        rewardedAdProvider?.cockpitReceivedInput()
        // A granted attempt whose ad is still open is ended as a dismissed request; otherwise only
        // the hold is released.
        if (reward == null || !reward.granted || reward.closed) releaseSoundHold()
        else endRewardedRequest(reward)
        updateAdPending()
    }

    private fun updateAdPending() {
        // Combines three sources: an awaited result, the policy and the provider.
        adPending = awaitingAdResult || rewardPolicy.isAdCovering || (rewardedAdProvider?.isAdCovering == true)
        val reward = activeReward
        adOpening = reward?.let { it.showRequested && !it.closed && !it.settled } == true
        // Deferred toasts are published only once nothing is pending and sound is not held.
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
        // Ignored while the setup button is disabled or the sheet is already open; inputs and
        // keyboard pedals are released first.
        if (setupButtonDisabled || setupOpen) return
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
        // Needs a restored theme, enabled controls and no inspection.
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
        // The picker closes even for the same theme; only a change updates the stage and storage.
        studioOpen = false
        if (studioTheme == theme) return
        studioTheme = theme
        stage?.studioTheme = theme.abi
        // The new write is handed the previous write's job.
        val previous = studioWrite
        studioWrite = rewardScope.launch {
            persistStudioTheme(previous, theme)
        }
    }

    private fun decodeSetups(doc: StudioSetupDocuments): StudioSetupLibrary {
        // Engine ids known to the catalog are passed to the restore.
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

    // Reads the stored documents and decodes them against the catalog; it does not call checkOpen
    // or wait for restore.
    suspend fun readSavedSetups(): StudioSetupLibrary =
        decodeSetups(restoreSetups())

    // The configuration the cockpit currently shows, under the trimmed name.
    fun currentStudioSetup(name: String): StudioSetup {
        val snapshot = cockpit.display
        return StudioSetup(
            name = name.trim(),
            engineId = snapshot.engine,
            transmissionId = snapshot.transmission,
            exhaustId = snapshot.exhaust,
            soundTuneId = snapshot.tune,
            popSoundOn = snapshot.popSoundOn,
        )
    }

    // Passes the entry and the catalog's engine ids to upserting, under the same gates and failure
    // wrapping as every other mutation.
    suspend fun saveSetupEntry(entry: StudioSetupEntry): StudioSetupLibrary =
        mutateSavedSetups { library -> library.upserting(entry, catalog.engines.map(EngineDescriptor::id).toSet()) }

    suspend fun removeSavedSetup(id: String): StudioSetupLibrary =
        mutateSavedSetups { library -> library.removing(id) }

    private suspend fun mutateSavedSetups(update: (StudioSetupLibrary) -> StudioSetupLibrary): StudioSetupLibrary {
        checkOpen()
        // Refused with a WRITE failure before restore and while an ad or reward dialog is
        // involved.
        if (!engineReady || adPending || rewardDialogVisible) {
            throw StudioSetupSaveException(StudioSetupSaveFailure.WRITE)
        }
        // Set once the stored documents are decoded: later failures count as write failures.
        var decoded = false
        val encoded = try {
            // The update function receives the stored documents and returns the new text; that
            // text is decoded again for the caller.
            updateSetups { documents ->
                val library = decodeSetups(documents)
                decoded = true
                update(library).encode()
            }
        } catch (e: StudioSetupSaveException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // StudioSetupSaveException and cancellation pass through unchanged; anything else is
            // wrapped with its cause, e.g. a decode error gives READ.
            throw StudioSetupSaveException(
                if (decoded) StudioSetupSaveFailure.WRITE else StudioSetupSaveFailure.READ,
                e,
            )
        }
        return decodeSetups(StudioSetupDocuments(encoded))
    }


    /** Loads a saved setup whose engine and transmission the catalog knows; returns whether it was applied. */
    suspend fun loadSavedSetup(setup: StudioSetup): Boolean {
        checkOpen()
        // A setup is accepted only if it survives an encode and decode against the catalog's
        // engines and names a known transmission.
        if (
            !engineReady || adPending ||
            rewardDialogVisible ||
            StudioSetup.decode(
                setup.encode(),
                catalog.engines.map(EngineDescriptor::id).toSet(),
            ) == null || catalog.transmissions.none { it.id == setup.transmissionId }
        ) {
            return false
        }
        input.cancelAll()
        cancelKeyboardInput()
        cockpit.settleControls()
        // requestEngine may return without switching; the check below then returns false without
        // applying the rest.
        requestEngine(setup.engineId)
        if (cockpit.display.engine != setup.engineId) {
            return false
        }
        cockpit.setEngine(setup.engineId)
        // Each change method applies its own range check and engineReady gate.
        changeTransmission(setup.transmissionId)
        changeExhaust(setup.exhaustId)
        changeTune(setup.soundTuneId)
        changePopSound(setup.popSoundOn)
        refreshStartAccess()
        return true
    }

    /** The effective tuning of the displayed engine. */
    val engineTuning: EngineTuning
        get() = engineTunings.effective(catalog, cockpit.display.engine)

    /**
     * The tuning section for the displayed engine. The reset state is true when
     * applying the factory patch would leave the tuning unchanged.
     */
    val engineTuningSection: EngineTuningSectionState
        get() {
            // Recomputed on every read for the engine now shown.
            val engineId = cockpit.display.engine
            val tuning = engineTunings.effective(catalog, engineId)
            val rows = catalog.tuningRows(engineId)
            return EngineTuningSectionState(
                engine = engineId,
                rows = rows,
                chargerLevel = catalog.chargerLevelOf(engineId, tuning),
                intakeLevel = catalog.intakeLevelOf(tuning.intakeLevel),
                crackleMap = tuning.crackleMap,
                valve = tuning.valve,
                isDefault = rows.factoryPatch(catalog.defaultTuning(engineId))
                    .appliedTo(tuning) == tuning,
            )
        }

    /** Applies one representable option only to the visible engine's row. */
    fun changeEngineTuning(change: EngineTuningChange) {
        checkOpen()
        // Ignored before restore; only the row of the engine now shown changes.
        if (!engineReady) return
        val engineId = cockpit.display.engine
        // Example: a Charger change asks the catalog for the induction and boost of that level
        // against the current tuning, and only those two fields go into the patch.
        applyEngineTuning(
            engineId,
            when (change) {
                is EngineTuningChange.Charger -> catalog.chargerLevelTuning(
                    engineId,
                    change.level,
                    engineTunings.effective(catalog, engineId),
                ).let { EngineTuningPatch(it.induction, it.boost) }
                is EngineTuningChange.Intake ->
                    EngineTuningPatch(intakeLevel = EngineTuningCodec.intakeValue(change.level))
                is EngineTuningChange.CrackleMap ->
                    EngineTuningPatch(crackleMap = change.map)
                is EngineTuningChange.Valve ->
                    EngineTuningPatch(valve = change.part)
            },
        )
    }

    /** Resets the visible engine's tuning to its factory patch. */
    fun resetEngineTuning() {
        checkOpen()
        if (!engineReady) return
        val engineId = cockpit.display.engine
        applyEngineTuning(
            engineId,
            catalog.tuningRows(engineId).factoryPatch(catalog.defaultTuning(engineId)),
        )
    }

    private fun applyEngineTuning(
        engineId: Int,
        patch: EngineTuningPatch,
    ) {
        // Null means the patch changed nothing, so no state, write or cockpit update follows.
        val updated = engineTunings.applying(catalog, engineId, patch)
        if (updated == null) {
            return
        }
        engineTunings = updated
        // Serialized now so the write stores this exact state.
        val snapshot = EngineTuningCodec.serialize(updated, catalog)
        val previousWrite = tuningWrite
        // Writes run one after another so the newest snapshot is stored last.
        tuningWrite = rewardScope.launch {
            previousWrite?.join()
            saveEngineTuning(snapshot)
        }
        // The cockpit gets the new row, or null when the engine has no row.
        cockpit.setEngineTuning(updated.get(engineId)?.toNative())
    }

    /** Accepts only a transmission the catalog knows. */
    fun changeTransmission(transmission: Int) {
        checkOpen()
        if (!engineReady) return
        // Unknown transmissions are ignored; controls settle before the switch.
        if (catalog.transmissions.any { it.id == transmission }) {
            cockpit.settleControls()
            cockpit.setTransmission(transmission)
        }
    }

    /** Ignores unknown modes and releases throttle and brake before a switch. */
    fun changeClutchMode(mode: Int) {
        checkOpen()
        // Only 0 and 1 are accepted.
        if (mode !in 0 until 2) {
            return
        }
        if (!engineReady) {
            // Before restore the choice is kept for restoreOnce, which writes it; after restore it
            // is written here.
            clutchModeBeforeRestore = mode
        }
        if (cockpit.display.clutchMode == mode) {
            return
        }
        cockpit.settleControls()
        // Throttle and brake go to zero before the mode changes.
        cockpit.setPedal(Pedal.THROTTLE, 0.0)
        cockpit.setPedal(Pedal.BRAKE, 0.0)
        cockpit.setClutchMode(mode)
        if (engineReady) persistClutch { rememberClutchMode(mode) }
    }

    /** Accepts only exhausts 0 to 2. */
    fun changeExhaust(exhaust: Int) {
        checkOpen()
        // Ignored before restore.
        if (engineReady && exhaust in 0..2) cockpit.setExhaust(exhaust)
    }

    /** Accepts only sound tunes 0 to 2. */
    fun changeTune(tune: Int) {
        checkOpen()
        if (engineReady && tune in 0..2) cockpit.setSoundTune(tune)
    }

    /** Switches the pop sound and lets the stage show the transition. */
    fun changePopSound(on: Boolean) {
        checkOpen()
        if (engineReady) {
            cockpit.setPopSound(on)
            // The stage transition gets the pause state.
            stage?.popTransition(gates.simPaused)
        }
    }

    /** Enters or leaves inspection, cancelling and releasing held inputs first. */
    fun toggleInspection() {
        checkOpen()
        // Leaving inspection is always allowed; entering needs enabled controls and also settles
        // controls.
        if (inspecting || !gates.controlsDisabled) {
            input.cancelAll()
            cockpit.releaseHeldInputs()
            if (!inspecting) cockpit.settleControls()
            inspecting = !inspecting
            viewMenu = null
            audio?.syncBoundary()
        }
    }

    fun toggleSlowView() {
        checkOpen()
        // Does nothing unless supported and the stage tools are enabled; the stage follows the
        // model flag.
        if (slowViewSupported && !stageToolsDisabled) {
            slowView = !slowView
            stage?.slowView = slowView
        }
    }

    /**
     * Toggles see-through, or the cutaway while a model is shown or a scene is
     * pending.
     */
    fun toggleSeeThrough() {
        checkOpen()
        if (seeThroughSupported && !stageToolsDisabled) {
            // With no stage both conditions hold, so seeThrough flips.
            if ((stage?.modelShown != true) && stage?.scenePending != true) {
                seeThrough = !seeThrough
                stage?.seeThrough = seeThrough
            } else {
                cutaway = !cutaway
                stage?.cutaway = cutaway
            }
        }
    }

    fun setStageLayout(width: Double, height: Double, top: Double, bottom: Double) {
        checkOpen()
        // Ignored without a stage.
        stage?.setLayout(StageLayout(width, height, top, bottom))
    }

    fun stageInput() {
        checkOpen()
        // Stage touches count as cockpit input for the sound hold.
        onBenchInput()
    }

    fun turnStage(dx: Double, dy: Double) {
        checkOpen()
        stage?.turn(dx, dy)
        // Each move flashes the moving hint and closes the view menu.
        cockpit.flashStageHint(StageHintKind.MOVING)
        viewMenu = null
    }

    fun zoomStage(factor: Double) {
        checkOpen()
        stage?.zoom(factor)
        cockpit.flashStageHint(StageHintKind.MOVING)
        viewMenu = null
    }

    fun toggleViewMenu() {
        checkOpen()
        // Opening selects the preset that matches the current view, if any.
        viewMenu = if (viewMenu == null) StageViewMenu(stage?.matchingPreset()) else null
    }

    fun pickView(preset: Int) {
        checkOpen()
        // The hint shown depends on the chosen preset.
        stage?.showPreset(preset)
        cockpit.flashStageHint(StageViewMenu.hintFor(preset))
        viewMenu = null
    }

    fun closeViewMenu() {
        checkOpen()
        viewMenu = null
    }

    /** Stops the session and releases every runtime; only the owning thread may close. */
    override fun close() {
        // Throws IllegalStateException off the owning thread; a second close returns at once.
        check(Thread.currentThread() === owner) {
            "app model closed from another thread"
        }
        if (closed) {
            return
        }
        // stop runs first, while closed is still false, so its checkOpen passes.
        stop()
        activeReward?.let { leaving ->
            diagnostics.recordSafely(AdDiagnosticEvent.INVALIDATED_LEAVE, leaving.diagnosticId)
        }
        // Timers and the policy are cleared, then rewardScope's job is cancelled, which cancels
        // pending writes except parts running under NonCancellable.
        activeReward?.cancelTimers()
        activeReward = null
        rewardPolicy.cleanup()
        rewardJob.cancel()
        frames.close()
        // Callbacks are detached before the runtimes close so none reaches a closed model.
        cockpit.onNativeRefresh = null
        rewardedAdProvider?.setCoveringChangedListener(null)
        rewardedAdProvider?.setLoadStatusChangedListener(null)
        rewardedAdProvider?.setConsentPresentationListener(null)
        rewardedAdProvider?.close()
        audio?.close()
        stage?.close()
        drivingHaptics?.close()
        cockpit.close()
        // Set last, after every runtime is released.
        closed = true
    }

    // These helpers pass this model to functions that do the store write; sound and knob-hint
    // writes get no previous job because their launches already join it.
    private suspend fun persistSoundEnabled(enabled: Boolean) = changeSoundEnabledInContext(null, this, enabled)

    private suspend fun persistKnobHintShown() = markKnobHintShownInContext(null, this)

    private suspend fun persistStudioTheme(previous: Job?, theme: StudioTheme) =
        chooseStudioThemeInContext(previous, this, theme)

    private suspend fun saveEngineTuning(text: String) =
        EngineTuningWrite(null, this, text).invoke(rewardScope)

    // One reward attempt. Its Boolean flags only move from false to true; the deadline and timers
    // are set by the close, timeout and checking paths and cleared by cancelTimers.
    internal class ActiveRewardAttempt(
        val token: Long,
        val engine: Int,
    ) {
        // A random id per attempt ties its diagnostic records together.
        val diagnosticId: UUID = UUID.randomUUID()
        var showRequested = false
        var notified = false
        var shown = false
        var granted = false
        var timedOut = false
        var settled = false
        var rewardDeadlineMs: Long? = null
        var checkingTimer: AdTimerToken? = null
        var expiryTimer: AdTimerToken? = null
        var expired = false
        var closed = false

        fun cancelTimers() {
            checkingTimer?.cancel()
            checkingTimer = null
            expiryTimer?.cancel()
            expiryTimer = null
        }
    }

    companion object {
        /**
         * Length of the CHECKING phase after a close without a reward.
         */
        private const val REWARD_CHECK_GRACE_MS = 5000L

        /**
         * Opens the native catalog and session, builds every store, and wires the gateway-backed
         * runtimes into the constructor.
         */
        internal fun create(
            context: Context,
            haptics: HapticSink,
            rewardedAdProvider: RewardedEngineAdProvider? = null,
            reducedMotion: () -> Boolean = { false },
        ): AndroidAppModel {
            val catalog = EscoreCatalog.fromNative()
            // Throws IllegalStateException when no native session opens.
            val session = EscoreSession.openNative() ?: error("escore session unavailable")
            var drivingHaptics: DrivingHaptics? = null
            // Everything after opening the session runs inside the try, so a failure closes the
            // session and any driving haptics.
            try {
                val lastConfirmedEngineStore = LastConfirmedEngineStore(
                    context.lastConfirmedEngineDataStore,
                    catalog.lastConfirmedEngineCodec(),
                )
                // Every store shares the one DataStore from context.lastConfirmedEngineDataStore.
                val soundPreferenceStore = SoundPreferenceStore(context.lastConfirmedEngineDataStore)
                val studioSetupStore = StudioSetupStore(context.lastConfirmedEngineDataStore)
                val keyboardPreferenceStore = KeyboardPreferenceStore(context.lastConfirmedEngineDataStore)
                val enginePassStore = EnginePassStore(context.lastConfirmedEngineDataStore)
                val customDriveStore = CustomDriveStore(context.lastConfirmedEngineDataStore)
                val clutchModeStore = ClutchModeStore(context.lastConfirmedEngineDataStore)
                val leverSizeStore = LeverSizeStore(context.lastConfirmedEngineDataStore)
                val knobHintStore = KnobHintStore(context.lastConfirmedEngineDataStore)
                val engineTuningStore = EngineTuningStore(context.lastConfirmedEngineDataStore)
                val studioThemeStore = StudioThemeStore(context.lastConfirmedEngineDataStore)
                val model = CockpitModel(session)
                val gateway = JniAdvancedGateway()
                // The token read once from the cockpit is shared by the haptics, audio and
                // viewport runtimes.
                val nativeToken = model.withNativeToken { it }
                // Driving haptics, the stage model source and the viewport need the advanced
                // gateway; audio needs audio output instead.
                drivingHaptics = if (gateway.available()) {
                    DrivingHaptics.open(nativeToken, DrivingHaptics.nativeGateway(gateway), haptics)
                } else {
                    null
                }
                val audioRuntimeFactory: ((() -> EngineAudioFlags) -> NativeAudioRuntime)? =
                    if (gateway.audioOutputAvailable()) {
                        { flags ->
                            NativeAudioRuntime(
                                nativeToken,
                                NativeAudioRuntime.nativeGateway(gateway),
                                flags,
                                cues = CueBus(NativeAudioRuntime.nativeCueSource(gateway)),
                            )
                        }
                    } else {
                        null
                    }
                val stageSource: StageModelSource? = if (gateway.available()) {
                    JniStageModelGateway.source(context, gateway)
                } else {
                    null
                }
                val viewportRuntimeFactory: (() -> NativeViewportRuntime)? = if (gateway.available()) {
                    {
                        NativeViewportRuntime(
                            nativeToken,
                            NativeViewportRuntime.nativeGateway(gateway),
                            reducedMotion,
                            stageSource,
                        )
                    }
                } else {
                    null
                }
                // Slow view and see-through support both follow from whether a viewport factory exists.
                return AndroidAppModel(
                    cockpit = model,
                    catalog = catalog,
                    restoreLast = restoreLastConfirmedEngine(lastConfirmedEngineStore),
                    scheduler = ChoreographerFrameScheduler(),
                    rememberConfirmed = RememberConfirmedEngine(lastConfirmedEngineStore),
                    haptics = haptics,
                    drivingHaptics = drivingHaptics,
                    audioFactory = audioRuntimeFactory,
                    viewportFactory = viewportRuntimeFactory,
                    rewardedAdProvider = rewardedAdProvider,
                    restoreSound = RestoreSound(soundPreferenceStore),
                    rememberSound = RememberSound(soundPreferenceStore),
                    rewardTimers = MainThreadAdTimer(),
                    traceAdEvent = { AdQaTrace.record(it) },
                    restorePasses = RestorePasses(enginePassStore),
                    rememberPasses = RememberPasses(enginePassStore),
                    wallNowMs = { System.currentTimeMillis().toDouble() },
                    captureCoreError = CaptureCoreError,
                    diagnostics = AndroidAdDiagnostics.forContext(context),
                    restoreCustomDrive = RestoreCustomDrive(customDriveStore),
                    rememberCustomDrive = RememberCustomDrive(customDriveStore),
                    restoreCustomDriveIntroSeen = restoreIntroSeenOf(customDriveStore),
                    rememberCustomDriveIntroSeen = rememberIntroSeenOf(customDriveStore),
                    restoreClutchMode = restoreClutchMode(clutchModeStore),
                    rememberClutchMode = rememberClutchMode(clutchModeStore),
                    reducedMotion = reducedMotion,
                    modeFxClockMs = { SystemClock.elapsedRealtimeNanos() / 1_000_000.0 },
                    restoreLeverSize = restoreLeverSize(leverSizeStore),
                    rememberLeverSize = rememberLeverSize(leverSizeStore),
                    restoreKnobHintShown = restoreKnobHint(knobHintStore),
                    rememberKnobHintShown = rememberKnobHint(knobHintStore),
                    slowViewSupported = viewportRuntimeFactory != null,
                    seeThroughSupported = viewportRuntimeFactory != null,
                    restoreKeyboard = restoreKeyboardPreference(keyboardPreferenceStore),
                    rememberKeyboard = rememberKeyboardPreference(keyboardPreferenceStore),
                    restoreSetups = restoreStudioSetup(studioSetupStore),
                    updateSetups = UpdateSetups(studioSetupStore),
                    restoreEngineTunings = RestoreEngineTunings(engineTuningStore),
                    rememberEngineTunings = RememberEngineTunings(engineTuningStore),
                    restoreStudioTheme = RestoreStudioTheme(studioThemeStore),
                    rememberStudioTheme = RememberStudioTheme(studioThemeStore),
                    popEntropy = { Random.nextLong() },
                )
            } catch (e: Throwable) {
                // Release the native resources opened so far before propagating the failure.
                drivingHaptics?.close()
                session.close()
                throw e
            }
        }
    }
}
