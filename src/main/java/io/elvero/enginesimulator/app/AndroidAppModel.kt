package io.elvero.enginesimulator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.GateNoticeText
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreFrameDriver
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.CockpitKeyboardInput
import io.elvero.enginesimulator.input.GesturePointerSink
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioTheme
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * The Android app's presentation and lifecycle model. It translates Android UI
 * events and native lifetimes into cockpit intents and holds the app-scoped UI
 * state the renderers read.
 */
class AndroidAppModel internal constructor(
    private val cockpit: CockpitModel,
    /** The catalog the app serves. */
    val catalog: EscoreCatalog,
    private val restoreLast: suspend () -> LastConfirmedEngine?,
    private val rememberConfirmed: suspend (LastConfirmedEngine) -> Boolean,
    private val haptics: HapticSink,
    private val drivingHaptics: DrivingHaptics,
    /** The rewarded-ad presenter, or `null` without one. */
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    /** The monotonic clock for reward-ad timing. */
    private val adClockMs: () -> Long,
    private val rewardDispatcher: CoroutineDispatcher,
    private val restoreSound: suspend () -> Boolean,
    private val rememberSound: suspend (Boolean) -> Boolean,
    private val rewardTimers: AdTimerScheduler,
    internal val traceAdEvent: (AdQaTrace.Event) -> Unit,
    private val restorePasses: suspend () -> String,
    private val rememberPasses: suspend (String) -> Boolean,
    /** The wall clock, in epoch milliseconds. */
    private val wallNowMs: () -> Double,
    private val diagnostics: AdDiagnosticRecording,
    private val restoreCustomDrive: suspend () -> CustomDriveRestore,
    private val rememberCustomDrive: suspend (DriveAxes) -> Boolean,
    private val restoreCustomDriveIntroSeen: suspend () -> Boolean,
    private val rememberCustomDriveIntroSeen: suspend () -> Boolean,
    private val restoreClutchMode: suspend () -> Int,
    private val rememberClutchMode: suspend (Int) -> Boolean,
    private val reducedMotion: () -> Boolean,
    private val modeFxClockMs: () -> Double,
    private val restoreLeverSize: suspend () -> LeverSize,
    private val rememberLeverSize: suspend (LeverSize) -> Boolean,
    private val restoreKnobHintShown: suspend () -> Boolean,
    private val rememberKnobHintShown: suspend () -> Boolean,
    private val gateNoticeText: GateNoticeText,
    private val slowViewSupported: Boolean,
    private val seeThroughSupported: Boolean,
    private val restoreKeyboard: suspend () -> String,
    private val rememberKeyboard: suspend (String) -> Boolean,
    private val restoreSetups: suspend () -> StudioSetupDocuments,
    private val updateSetups: suspend (
        (StudioSetupDocuments) -> String,
    ) -> String,
    private val restoreEngineTunings: suspend () -> String,
    private val rememberEngineTunings: suspend (String) -> Boolean,
    private val restoreStudioTheme: suspend () -> StudioTheme,
    private val rememberStudioTheme: suspend (StudioTheme) -> Boolean,
    private val stageBootClockMs: () -> Long,
) : AutoCloseable {
    /** The thread that owns this model. */
    private val owner: Thread = Thread.currentThread()

    // Declared without an initializer, so the language requires it to be assigned exactly once
    // during construction; the same holds for the other uninitialized vals below.
    private val coreErrors: StickyCoreErrorObserver

    private val paidEngineIds: Set<String>

    /** The resolved passes, per engine id. */
    private var enginePasses by mutableStateOf(mapOf<String, Int>())

    /** The one engine with an open/start grant, as a recomposing mirror. */
    private var activeUseEngine by mutableStateOf<String?>(null)

    // Compose state, so readers of this flag recompose when it changes.
    private var needsStartReward by mutableStateOf(false)

    /** Whether the platform reports the app hidden. */
    private var hidden by mutableStateOf(false)

    /** Whether the window is focused. */
    private var windowFocused = false

    private val keyboard: CockpitKeyboardInput

    private val keyboardSettings: KeyboardSettings

    private val rewardPolicy: RewardAttemptPolicy

    // A SupervisorJob, so one failed reward coroutine does not cancel its siblings, while
    // cancelling this job ends every coroutine in rewardScope at once.
    private val rewardJob: CompletableJob = SupervisorJob()

    // Property initializers run in declaration order, so rewardJob must stay declared above this
    // line or the scope would be built from an uninitialized job.
    private val rewardScope = CoroutineScope(
        rewardJob + rewardDispatcher,
    )

    private var soundHeld by mutableStateOf(false)

    private val audio: NativeAudioRuntime

    private val stage: NativeViewportRuntime

    private val gesturePointerSink: GesturePointerSink

    private var engineReady by mutableStateOf(false)

    // Starts false, independent of stageBootUnmounted, which starts true.
    private var stageBooted by mutableStateOf(false)

    /** Whether the boot overlay has been removed. */
    private var stageBootUnmounted by mutableStateOf(true)

    private val stageBoot: StageBoot

    /** Whether the configuration overlay is open. */
    private var configurationOpen by mutableStateOf(false)

    /** The engine id the interaction overlay is inspecting, or `null`. */
    private var inspecting by mutableStateOf<String?>(null)

    /** Whether the setup workbench is open. */
    private var setupOpen by mutableStateOf(false)

    /** The live slow-motion and see-through view settings. */
    private var slowView by mutableStateOf(false)

    private var seeThrough by mutableStateOf(false)

    /** The engine the View menu's Cutaway item reveals on the stage, or `null`. */
    private var cutaway by mutableStateOf<String?>(null)

    /** The Studio theme the preview applies. */
    private var studioTheme by mutableStateOf(StudioTheme.System)

    /** Whether the Studio theme has been restored. */
    private var studioThemeRestored by mutableStateOf(false)

    /** Whether the Studio panel is open. */
    private var studioOpen by mutableStateOf(false)

    /** Whether the View menu is open. */
    private var viewMenu by mutableStateOf(false)

    /** The locked engine the user asked to drive, held while its pass is decided. */
    private var pendingEngine by mutableStateOf<String?>(null)

    /** Whether the consent flow and ad request are in flight. */
    private var adPending by mutableStateOf(false)

    /** Whether the reward ad is being opened. */
    private var adOpening by mutableStateOf(false)

    /** Why the reward ad could not open, or `null`. */
    private var adFailed by mutableStateOf<AdResult.Failed?>(null)

    /** Whether consent failed before any ad load. */
    private var adConsentFailed by mutableStateOf(false)

    /** The reward dialog's phase, or `null` when it is closed. */
    private var rewardDialogPhase by mutableStateOf<BlockPhase?>(null)

    // A plain field rather than Compose state, so changing it does not recompose readers; the same
    // applies to the plain vars from activeReward onward.
    private var pauseRestoring = false

    private var grantedWithoutAd by mutableStateOf(false)

    private var rewardToastEngine by mutableStateOf<String?>(null)

    private var engineReturnNotice by mutableStateOf(false)

    private var adLoadStatus by mutableStateOf<String?>(null)

    private var soundEnabled by mutableStateOf(false)

    /** Whether system audio interrupted playback while sound was wanted. */
    private var audioInterrupted by mutableStateOf(false)

    // Starts in FREE until another mode is set.
    private var driveMode by mutableStateOf(DriveMode.FREE)

    // Starts as AUTOMATIC until a custom drive is set.
    private var customDrive by mutableStateOf(DriveAxes.AUTOMATIC)

    private var leverSize by mutableStateOf(LeverSize.Normal)

    private var knobHintShown by mutableStateOf(false)

    // Starts from a default EngineTuningOverrides instance.
    private var engineTunings by mutableStateOf(EngineTuningOverrides())

    // The controller receives the reduced-motion check and the clock as functions, so each call
    // reads the current setting and time rather than values captured at construction.
    private val modeFx = ModeFxController(
        reducedMotion = reducedMotion,
        clockMs = modeFxClockMs,
    )

    // The Sound tab is selected until another tab is chosen.
    private var configurationTab by mutableStateOf(ConfigTab.Sound)

    /** The layout coordinates of the selected configuration section. */
    private var configurationSection by mutableStateOf<LayoutCoordinates?>(null)

    /** The open panel body's bounds. */
    private var configurationOpener by mutableStateOf<Rect?>(null)

    /** The retained cockpit press dispatcher. */
    private val input = CockpitDispatcher()

    private val frames: EscoreFrameDriver

    /** The reward attempt currently awaiting its result, if any. */
    private var activeReward: ActiveRewardAttempt? = null

    private var awaitingAdResult = false

    private var closed = false

    // Null means no clutch mode is held here.
    private var clutchModeBeforeRestore: Int? = null

    // Handle to a clutch-mode write, or null when none is held; the other Job fields below follow
    // the same rule for their own settings.
    private var clutchWrite: Job? = null

    private var customDriveEditedBeforeRestore = false

    private var customDriveIntroSeen = false

    // Null means no reward toast is deferred.
    private var deferredRewardToast: Int? = null

    private var driveWrite: Job? = null

    private var engineReturnPending = false

    private var knobHintWrite: Job? = null

    private var leverSizeEditedBeforeRestore = false

    private var leverWrite: Job? = null

    private var pauseOverlay = false

    private var promptShowsPreloadFailure = false

    private var restoreStarted = false

    // Null means no review prompt is held.
    private var reviewPrompt: AndroidReviewPrompt? = null

    private var soundWrite: Job? = null

    // Starts at zero milliseconds.
    private var stageBootLeftMs = 0.0

    private var studioWrite: Job? = null

    private var systemAudioInterrupted = false

    private var tuningWrite: Job? = null

    companion object {
        /**
         * Five seconds, held as a Long millisecond count to match the Long readings of adClockMs.
         */
        private const val REWARD_CHECK_GRACE_MS = 5000L
    }
}
