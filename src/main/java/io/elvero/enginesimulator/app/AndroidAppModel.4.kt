package io.elvero.enginesimulator.app

import android.os.SystemClock
import io.elvero.enginesimulator.cockpit.CockpitGates
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.core.FrameFlags
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.CockpitKeyboardInput
import io.elvero.enginesimulator.input.KeyboardCommand
import io.elvero.enginesimulator.input.TouchTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Orchestrates cockpit, stage, audio, rewards and prompts. */
class AndroidAppModel @JvmOverloads constructor(
    private val rewardScope: CoroutineScope,
    private val cockpit: CockpitModel,
    private val stage: NativeViewportRuntime?,
    private val audio: NativeAudioRuntime?,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    private val promptStore: ReviewPromptStore,
    private val promptPresenter: InAppReviewPresenter,
    private val appVersionName: String,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val setKeepScreenOn: (Boolean) -> Unit = {},
    private val drivingHaptics: DrivingHaptics? = null,
    private val keyboardSettings: KeyboardSettings = InMemoryKeyboardSettings(),
    private val stageBootClockMs: () -> Long = SystemClock::elapsedRealtime,
) : AutoCloseable {
    // Captured at construction; checkOpen rejects calls from any other thread, so the model must
    // be built on the thread that drives it.
    private val owner = Thread.currentThread()
    private var closed = false
    private var windowFocused = false
    // Milliseconds accumulated since the stage finished booting.
    private var stageBootLeftMs = 0.0
    private val stageBoot = StageBoot()
    private var reviewPrompt: AndroidReviewPrompt? = null
    private val coreErrors = StickyCoreErrorObserver { error ->
        if (!closed) promptPresenter.failureDeclined(error)
    }

    /** Input dispatcher for the cockpit. */
    val input: CockpitDispatcher = CockpitDispatcher(cockpit).apply {
        // The lambda reads keyboard only when it runs, so keyboard being declared further down
        // does not matter here.
        onKeyboardCancel = { keyboard.cancel() }
        onEngineStarted = {
            setActiveUseEngine(cockpit.display.engine)
            refreshStartAccess()
            audio?.armCues()
        }
        onEngineStopped = {
            cancelKeyboardInput()
            reviewPrompt?.engineStopped()
        }
        onLever = { audio?.playCue(CueKind.LEVER_THUNK) }
    }
    private val keyboard = CockpitKeyboardInput()

    /** Per-frame flags and step for the render loop. */
    internal fun frames() = FrameLoop(
        flags = { FrameFlags(gates.simPaused, hidden) },
    ) { dt, flags ->
        cockpit.onFrame(dt, flags.paused, flags.hidden)
        // The fourth argument is true only when nothing covers the cockpit. The fifth is true
        // while a reward dialog, ad, consent form or sound hold is in the way.
        reviewPrompt?.frame(
            dt,
            cockpit.display.running,
            cockpit.display.throttle,
            !flags.paused && !flags.hidden && !configurationOpen && !inspecting && !setupOpen && !studioOpen,
            rewardDialogVisible || adPending || soundHeld ||
                rewardedAdProvider?.isAdCovering == true || rewardedAdProvider?.isConsentCovering == true,
        )
        refreshStartAccess()
        stepModeFx()
        // The stage is only stepped once the engine is ready, and never with a zero or negative
        // dt.
        if (engineReady && dt > 0.0) {
            stage?.frame(cockpit.display, dt, flags.paused, flags.hidden)
        }
        // Boot runs in two phases: StageBoot.update until it reports booted, then time is
        // accumulated until the cover may unmount. After that, neither phase runs again.
        if (!stageBooted) {
            stageBooted = stageBoot.update(
                engineReady,
                stage?.scenePending == true,
                stage?.firstDrawn == true,
                stage == null,
                stageBootClockMs,
            )
        } else if (!stageBootUnmounted) {
            // For example, 60 frames at dt = 1/60 s add 1000 ms.
            stageBootLeftMs += 1000.0 * dt
            if (StageBoot.coverUnmounted(stageBootLeftMs)) stageBootUnmounted = true
        }
    }

    init {
        // The provider's callbacks can arrive after close, so each one checks closed first.
        rewardedAdProvider?.bind(
            onAdActivity = { _: Boolean ->
                if (!closed) {
                    reviewPrompt?.adActivity()
                    updateAdPending()
                }
            },
            onLoadStatus = { status: RewardedAdLoadStatus ->
                if (!closed) {
                    setAdLoadStatus(status)
                    promptLoadStatusChanged(status)
                }
            },
            onCover = {
                if (!closed) coverCockpit()
            },
        )
        cockpit.onStepped = {
            drivingHaptics?.step(engineReady && !hidden && !gates.controlsDisabled)
            audio?.syncBoundary()
            coreErrors.observe(cockpit.lastError)
        }
        audio?.onStatus = { status: EngineAudioStatus ->
            setAudioInterrupted(status == EngineAudioStatus.INTERRUPTED || status == EngineAudioStatus.FAILED)
        }
        cockpit.tuningFor = { id: Int -> engineTunings.get(id)?.toNative() }
    }

    // Live input is stopped before a new binding is armed.
    fun beginKeyboardBinding(action: KeyboardCommand) {
        input.cancelAll()
        keyboardSettings.begin(action)
    }

    // Capture and reset suspend on the settings store, so they run in the model scope.
    fun captureKeyboardBinding(key: String) {
        rewardScope.launch { keyboardSettings.capture(key) }
    }

    fun resetKeyboardBindings() {
        // Live input is cancelled before the bindings are replaced, as in beginKeyboardBinding.
        input.cancelAll()
        rewardScope.launch { keyboardSettings.reset() }
    }

    fun keyboardDown(key: String, repeated: Boolean = false, modified: Boolean = false): Boolean {
        checkOpen()
        // Returning false leaves the key unconsumed. Modified keys, an unfocused or hidden window,
        // a paused sim and open overlays all pass through.
        if (modified || hidden || !windowFocused || gates.simPaused
            || configurationOpen || setupOpen || studioOpen
        ) return false
        val action = keyboardSettings.bindings.command(key) ?: return false
        // While inspecting, only escape, arrows and zoom are accepted.
        if (inspecting && action !in setOf(
                KeyboardCommand.ESCAPE, KeyboardCommand.LEFT, KeyboardCommand.RIGHT,
                KeyboardCommand.UP, KeyboardCommand.DOWN,
                KeyboardCommand.ZOOM_IN, KeyboardCommand.ZOOM_OUT,
            )
        ) return false
        // The clutch key is also refused while the clutch pedal is not shown.
        if (action.pedal != null && (gates.pedalsDisabled ||
                (action == KeyboardCommand.CLUTCH && !cockpit.display.clutchPedalVisible))) return false
        val action2 = keyboard.down(key, repeated, modified, keyboardSettings.bindings) ?: return false
        onBenchInput()
        onUserAction()
        // Pedal commands go to keyboardPedal. Every other command maps to a touch target or a
        // stage action, and opposite directions use opposite signs.
        action2.pedal?.let { input.keyboardPedal(it, true) } ?: when (action2) {
            KeyboardCommand.IGNITION -> input.activate(TouchTarget.Ignition)
            KeyboardCommand.GEAR_UP -> input.activate(TouchTarget.Paddle(1))
            KeyboardCommand.GEAR_DOWN -> input.activate(TouchTarget.Paddle(-1))
            KeyboardCommand.NEUTRAL -> input.activate(TouchTarget.Gear(2))
            KeyboardCommand.SETTINGS -> openConfiguration()
            KeyboardCommand.INSPECT -> toggleInspection()
            KeyboardCommand.ESCAPE -> if (inspecting) toggleInspection()
            KeyboardCommand.LEFT -> turnStage(-28.0, 0.0)
            KeyboardCommand.RIGHT -> turnStage(28.0, 0.0)
            KeyboardCommand.UP -> turnStage(0.0, -28.0)
            KeyboardCommand.DOWN -> turnStage(0.0, 28.0)
            KeyboardCommand.ZOOM_IN -> zoomStage(0.92)
            KeyboardCommand.ZOOM_OUT -> zoomStage(1.08)
            else -> Unit
        }
        // The gates are checked again after the action, because opening configuration or
        // inspection can change them.
        if (gates.pedalsDisabled) cancelKeyboardInput()
        return true
    }

    // Releases skip the gating above, so a held pedal can still be let go.
    fun keyboardUp(key: String): Boolean {
        checkOpen()
        val action = keyboard.up(key) ?: return false
        action.pedal?.let { input.keyboardPedal(it, false) }
        return true
    }

    /** Drops held keys and silences keyboard pedals. */
    private fun cancelKeyboardInput() {
        keyboard.cancel()
        input.cancelKeyboardPedals()
    }

    private var activeReward: ActiveRewardAttempt? = null

    val canWatchAd: Boolean
        get() = rewardedAdProvider != null &&
            pendingEngine != null &&
            !adPending &&
            activeReward?.let { it.showRequested && !it.closed && !it.granted } != true &&
            when (rewardDialogPhase) {
                // After expiry, a retry is offered regardless of the load state.
                RewardDialogPhase.EXPIRED -> true
                RewardDialogPhase.PROMPT ->
                    adFailed || adLoadStatus == RewardedAdLoadStatus.READY || adLoadStatus == RewardedAdLoadStatus.FAILED
                else -> false
            }
    val privacyOptionsRequired get() = rewardedAdProvider?.privacyOptionsRequired == true

    internal val bannerProvider: RewardedEngineAdProvider? get() = rewardedAdProvider
    // The ad-pending gate counts only while the reward dialog is visible.
    val gates get() = CockpitGates(engineReady, rewardDialogVisible, rewardDialogVisible && adPending,
        configurationOpen, inspecting, cockpit.display.running, setupOpen || studioOpen)
    val setupButtonDisabled: Boolean get() = !engineReady || configurationOpen || inspecting ||
        adPending || rewardDialogVisible || studioOpen
    /** Whether the PC control pad is obscured by an overlay. */
    val pcControlsCovered: Boolean get() = configurationOpen || setupOpen || studioOpen || adPending ||
        rewardDialogVisible || !engineReady

    // Muted when sound is off. Paused while the sim is paused or sound is held.
    internal fun audioFlags() = EngineAudioFlags(!soundEnabled, gates.simPaused || soundHeld, hidden)

    private fun checkOpen() {
        check(Thread.currentThread() === owner) { "app model called from another thread" }
        check(!closed) { "app model is closed" }
    }

    // The delay is measured on the same clock that stageBoot.appear received.
    internal fun stageBootAppear(): Long {
        val now = stageBootClockMs()
        stageBoot.appear(now)
        return stageBoot.statusDelayMs(now)
    }

    internal fun holdStageBoot(ms: Long) {
        // Negative holds are clamped to zero.
        stageBoot.minimumMs = ms.coerceAtLeast(0L)
    }
}
