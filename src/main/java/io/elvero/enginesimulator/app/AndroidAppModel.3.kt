/*
 * Holds the Android app's UI state for the engine simulator as Compose-observed properties that
 * anyone can read but only this class can write. A native stage built in the constructor turns
 * scheduler ticks into frame input and asks a pause callback, each time it needs to, whether to
 * hold. That callback combines the gates' paused flag, the three panel flags and the gate notice.
 * Touch input goes through a pointer sink into the stage, and close() flips a flag that the sink
 * and the banner foreground check both read. Most public flags feed derived read-only views such
 * as stageToolsDisabled and rewardDialogVisible.
 */
package io.elvero.enginesimulator.app

import android.os.SystemClock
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
import io.elvero.enginesimulator.core.FrameScheduler
import io.elvero.enginesimulator.input.GesturePointerSink
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.EnginePasses
import io.elvero.enginesimulator.persistence.EngineReturnNotice
import io.elvero.enginesimulator.persistence.EngineTunings
import io.elvero.enginesimulator.persistence.StudioTheme
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Callbacks and clocks are injected with defaults, so a caller supplies only what it needs.
 * frameScheduler, onFrame, drivingHaptics and the two gesture callbacks go straight into the
 * stage. The default monotonicMs turns elapsedRealtimeNanos into fractional milliseconds, so
 * 1_500_000 ns reads as 1.5, while wallNowMs counts from the epoch.
 */
class AndroidAppModel(
    val cockpit: CockpitModel,
    val catalog: EscoreCatalog,
    onFrame: (FrameInput) -> Unit,
    frameScheduler: FrameScheduler,
    onHoldChanged: suspend (Lever?) -> Unit = {},
    hapticSink: HapticSink = HapticSink { },
    drivingHaptics: DrivingHaptics? = null,
    onGestureStart: ((DriveModeId) -> Unit)? = null,
    onGestureEnd: (() -> Unit)? = null,
    private val rewardedAdProvider: RewardedEngineAdProvider? = null,
    onAdSkipped: () -> Unit = {},
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    onBanner: suspend () -> Unit = {},
    onConsent: suspend (step: ConsentStep) -> Unit = {},
    adTimerScheduler: AdTimerScheduler? = null,
    onFlag: (AdQaTrace.Event) -> Unit = {},
    onSpeed: suspend () -> Unit = {},
    onNotice: suspend (EngineReturnNotice?) -> Unit = {},
    /** Wall-clock epoch milliseconds. */
    internal val wallNowMs: () -> Double = { System.currentTimeMillis().toDouble() },
    onSample: (frames: Int) -> Unit = {},
    adDiagnosticRecording: AdDiagnosticRecording = AdDiagnosticRecording.NONE,
    onAdLoaded: suspend () -> Unit = {},
    onAdFailed: suspend (context: String) -> Unit = {},
    onAdShown: suspend () -> Unit = {},
    onAdDismissed: suspend () -> Unit = {},
    onAdClicked: suspend () -> Unit = {},
    onAdReward: suspend (RewardedEngineAd) -> Unit = {},
    canShowAd: () -> Boolean = { true },
    monotonicMs: () -> Double = { SystemClock.elapsedRealtimeNanos() / 1_000_000.0 },
    onPresentationEnd: suspend () -> Unit = {},
    onAdOpen: suspend (RewardedEngineAd) -> Unit = {},
    onAudioChange: suspend () -> Unit = {},
    onRewardStarted: suspend () -> Unit = {},
    /** Copy flavor for the driving-gate notice. */
    internal val gateNoticeText: GateNoticeText = GateNoticeText.KEYS,
    /** Whether the slow-view control may exist at all. */
    internal val slowViewSupported: Boolean = false,
    /** Whether the see-through control may exist at all. */
    internal val seeThroughSupported: Boolean = false,
    onEngineReady: suspend () -> Unit = {},
    onStageBoot: suspend (mounted: Boolean) -> Unit = {},
    onInspect: suspend () -> Unit = {},
    onSetup: suspend (kept: Boolean) -> Unit = {},
    onCutaway: suspend () -> Unit = {},
    onStudio: suspend (kept: Boolean) -> Unit = {},
    onViewMenu: suspend () -> Unit = {},
    onConfig: suspend (tab: ConfigTabId) -> Unit = {},
    randomSeed: () -> Long = { Random.nextLong() },
    onDispose: () -> Unit = {},
) : AutoCloseable {
    // The reward attempt in progress, if any. failureBeforePresentation treats null here as "show
    // not requested".
    private var activeReward: ActiveRewardAttempt? = null
    // Set only by close() and never cleared here. It is a plain field rather than Compose state,
    // so closing does not by itself trigger recomposition.
    private var closed = false

    // Compose-backed, so composables reading it recompose when it changes; the private setter
    // keeps writes inside this class.
    internal var enginePasses: EnginePasses? by mutableStateOf<EnginePasses?>(null)
        private set
    internal var activeUseEngine: Int? by mutableStateOf<Int?>(null)
        private set

    internal var needsStartReward: Boolean by mutableStateOf(false)
        private set

    // Together with closed, this decides bannerForeground. The banner counts as foreground only
    // while neither flag is set.
    private var hidden by mutableStateOf(false)

    // Built once at construction from the platform keyboard input and exposed as is.
    val keyboardSettings = KeyboardSettings(platformKeyboardInput())

    internal var reviewPrompt: AndroidReviewPrompt? = null

    internal val bannerForeground: Boolean
        get() = !hidden && !closed

    // Compose-observed, but only this class can read or write it.
    private var soundHeld by mutableStateOf(false)

    // The stage is created before the state properties below are initialised. Its pause callback
    // reads configurationOpen, setupOpen and studioOpen, so the stage must not call that callback
    // during its own construction, or it would read delegates that are not yet set.
    internal val stage: NativeViewportRuntime = AndroidNativeStage(
        frameScheduler,
        onFrame,
        drivingHaptics,
        onGestureStart,
        onGestureEnd,
        // Paused while the sim is paused, a panel is open, or a gate notice is up.
        pauseProvider = {
            gates.simPaused ||
                compactStageRuntimeInlinePickerPaused(configurationOpen) ||
                compactStageRuntimeInlinePickerPaused(setupOpen) ||
                compactStageRuntimeInlinePickerPaused(studioOpen) ||
                gates.noticeLabel != null
        },
        // Dropped-frame reports go to the cockpit.
        droppedFrames = { reported -> cockpit.checkDroppedFrames(reported) },
    )

    // Pointer feed for the steering gestures; it stays live only until the model is closed.
    internal val gesturePointerSink: GesturePointerSink = GesturePointerSink { isDown, x, y ->
        stage.updateGesturePointer(isDown, x, y) { !closed }
    }

    // Each flag from here on is public to read and private to write, so every state change has to
    // go through a method of this class.
    var engineReady: Boolean by mutableStateOf(false)
        private set
    var stageBooted: Boolean by mutableStateOf(false)
        private set
    var stageBootUnmounted: Boolean by mutableStateOf(false)
        private set
    var configurationOpen: Boolean by mutableStateOf(false)
        private set
    var inspecting: Boolean by mutableStateOf(false)
        private set
    var setupOpen: Boolean by mutableStateOf(false)
        private set
    var slowView: Boolean by mutableStateOf(false)
        private set
    var seeThrough: Boolean by mutableStateOf(false)
        private set
    var cutaway: Boolean by mutableStateOf(false)
        private set

    // Both conditions must hold, so turning slowView on while not inspecting keeps this false.
    val slowViewShown: Boolean
        get() = inspecting && slowView

    var studioTheme: StudioTheme? by mutableStateOf<StudioTheme?>(null)
        private set
    var studioThemeRestored: Boolean by mutableStateOf(false)
        private set
    var studioOpen: Boolean by mutableStateOf(false)
        private set

    // True if any one of the four holds. For example, an open studio panel disables stage tools
    // even while the sim is running.
    val stageToolsDisabled: Boolean
        get() = gates.simPaused || configurationOpen || setupOpen || studioOpen

    // Stays disabled until the studio theme has been restored, whatever the gates say; after that
    // it follows gates.controlsDisabled.
    val studioPickerDisabled: Boolean
        get() = !studioThemeRestored || gates.controlsDisabled

    // A null value means no view menu is set.
    var viewMenu: StageViewMenu? by mutableStateOf<StageViewMenu?>(null)
        private set
    var pendingEngine: Int? by mutableStateOf<Int?>(null)
        private set

    // Reward-ad progress flags. adFailed also feeds failureBeforePresentation.
    var adPending: Boolean by mutableStateOf(false)
        private set
    internal var adOpening: Boolean by mutableStateOf(false)
        private set
    // When this is true and the active attempt has not requested its show,
    // failureBeforePresentation becomes true. If the show was already requested, that flag stays
    // false.
    var adFailed: Boolean by mutableStateOf(false)
        private set
    var adConsentFailed: Boolean by mutableStateOf(false)
        private set

    /** The reward ad failed before its show was requested. */
    val failureBeforePresentation: Boolean
        get() = adFailed && !(activeReward?.showRequested ?: false)

    /** Drives the full-screen reward dialog; IDLE = no dialog. */
    var rewardDialogPhase: RewardDialogPhase by mutableStateOf(RewardDialogPhase.IDLE)
        private set

    /** The reward has been granted without an ad shown. */
    var grantedWithoutAd: Boolean by mutableStateOf(false)
        private set

    // Only this class sets or clears it, through the private setter.
    var rewardToastEngine: Int? by mutableStateOf<Int?>(null)
        private set

    internal var engineReturnNotice: EngineReturnNotice? by mutableStateOf<EngineReturnNotice?>(null)
        private set
    internal var adLoadStatus: RewardedAdLoadStatus? by mutableStateOf<RewardedAdLoadStatus?>(null)
        private set

    var soundEnabled: Boolean by mutableStateOf(false)
        private set
    var audioInterrupted: Boolean by mutableStateOf(false)
        private set
    var driveMode: DriveModeId? by mutableStateOf<DriveModeId?>(null)
        private set
    var customDrive: DriveAxes? by mutableStateOf<DriveAxes?>(null)
        private set
    var leverSize: LeverSize? by mutableStateOf<LeverSize?>(null)
        private set
    var knobHintShown: Boolean by mutableStateOf(false)
        private set
    var engineTunings: EngineTunings? by mutableStateOf<EngineTunings?>(null)
        private set

    // One controller per model, created with the model and never replaced.
    internal val modeFx = ModeFxController()

    // Tab, section and opener are stored as separate Compose states, each of which can be null.
    var configurationTab: ConfigTabId? by mutableStateOf<ConfigTabId?>(null)
        private set
    var configurationSection: ConfigSection? by mutableStateOf<ConfigSection?>(null)
        private set
    var configurationOpener: ConfigOpener? by mutableStateOf<ConfigOpener?>(null)
        private set

    // Any phase other than IDLE counts as visible, so every other phase shows the dialog.
    val rewardDialogVisible: Boolean
        get() = rewardDialogPhase != RewardDialogPhase.IDLE

    // rewardedAdProvider is a val, so this value is fixed for the model's lifetime.
    internal val adProviderAvailable: Boolean
        get() = rewardedAdProvider != null

    // This only marks the model closed, and repeated calls leave it closed. After this, the
    // gesture sink's liveness check fails and bannerForeground reads false on its next read.
    override fun close() {
        closed = true
    }
}
