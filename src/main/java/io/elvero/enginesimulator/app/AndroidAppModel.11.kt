/*
 * Builds the simulator's app model from Android platform services. The companion create opens the
 * native catalog and session, wraps one shared DataStore in several small stores, and passes their
 * load and save methods to the private constructor as suspend lambdas. Haptics, audio and viewport
 * runtimes get native-backed factories only when the JNI gateway reports support; otherwise null
 * is passed. If wiring fails partway, create closes what it has opened and rethrows. The instance
 * tracks a closed flag and per-attempt reward-ad state.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.core.ChoreographerFrameScheduler
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreSession
import io.elvero.enginesimulator.core.FrameScheduler
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.input.HapticSink
import io.elvero.enginesimulator.persistence.ClutchModeStore
import io.elvero.enginesimulator.persistence.CustomDriveStore
import io.elvero.enginesimulator.persistence.EnginePassStore
import io.elvero.enginesimulator.persistence.EngineTuningStore
import io.elvero.enginesimulator.persistence.KeyboardPreferenceStore
import io.elvero.enginesimulator.persistence.KnobHintStore
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore
import io.elvero.enginesimulator.persistence.LeverSizeStore
import io.elvero.enginesimulator.persistence.SoundPreferenceStore
import io.elvero.enginesimulator.persistence.StudioSetupStore
import io.elvero.enginesimulator.persistence.StudioThemeStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import java.time.ZoneId
import java.util.UUID

/**
 * Every dependency arrives as a function or interface, so persistence and native work can be
 * swapped without touching this class. The constructor is private, so create is the caller shown.
 * Parameters with defaults, such as adConsent, purchaseStateSource and rewardBudgetZoneId, are
 * null unless a caller supplies them.
 */
class AndroidAppModel private constructor(
    model: CockpitModel,
    private val catalog: EscoreCatalog,
    loadLastConfirmedEngine: suspend () -> Int?,
    frameScheduler: FrameScheduler,
    saveLastConfirmedEngine: suspend (Int) -> Unit,
    private val haptics: HapticSink,
    drivingHaptics: DrivingHaptics?,
    audioRuntimeFactory: ((() -> Boolean) -> NativeAudioRuntime)?,
    viewportRuntimeFactory: (() -> NativeViewportRuntime)?,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    adConsent: AdConsentGateway? = null,
    purchaseStateSource: PlayPurchaseStateSource? = null,
    loadSoundPreferences: suspend () -> SoundPreferences,
    saveSoundPreferences: suspend (SoundPreferences) -> Unit,
    adTimer: AdTimerScheduler,
    onAdQaEvent: (AdQaTrace.Event) -> Unit,
    loadEngineLedger: suspend () -> EngineLedger,
    saveEngineLedger: suspend (EngineLedger) -> Unit,
    passEntitlement: EnginePassEntitlement? = null,
    onRewardedEngineRequested: (Int) -> Unit,
    private val diagnostics: AdDiagnosticRecording,
    loadCustomDrive: suspend () -> CustomDrive?,
    saveCustomDrive: suspend (CustomDrive) -> Unit,
    clearCustomDrive: suspend () -> Unit,
    hasCustomDrive: suspend () -> Boolean,
    loadClutchState: suspend () -> ClutchState,
    saveClutchState: suspend (ClutchState) -> Unit,
    private val reducedMotion: () -> Boolean,
    onMainThread: MainThreadDispatch? = null,
    loadLeverSize: suspend () -> LeverSizeState,
    saveLeverSize: suspend (LeverSizeState) -> Unit,
    loadKnobHint: suspend () -> KnobHintState,
    markKnobHintSeen: suspend () -> Unit,
    onStartupBackgroundedChanged: (Boolean) -> Unit = {},
    supportsStage: Boolean,
    supportsStudio: Boolean,
    loadKeyboardPreference: suspend () -> KeyboardPreference,
    saveKeyboardPreference: suspend (KeyboardPreference) -> Unit,
    loadStudioSetup: suspend () -> StudioSetup,
    saveStudioSetup: suspend (StudioSetup) -> Unit,
    loadTuningProfiles: suspend () -> EngineTuningProfiles,
    saveTuningProfiles: suspend (EngineTuningProfiles) -> Unit,
    loadStudioTheme: suspend () -> String,
    saveStudioTheme: suspend (String) -> Unit,
    provideConsentService: (() -> LiveAdsConsentService)? = null,
    rewardBudgetZoneId: ZoneId? = null,
) : AutoCloseable {
    // Set to true by close. No shown code sets it back to false.
    private var closed = false

    // Holds the state of one rewarded-ad attempt, identified by token and the engine it would
    // unlock. The boolean flags start false and are set independently, so one attempt can record
    // being shown, granted, timed out and settled at once.
    private class ActiveRewardAttempt(
        val token: Long,
        val engine: Int,
    ) {
        /**
         * Generated once per attempt, so two attempts for the same engine still get distinct
         * diagnostic ids.
         */
        val diagnosticId: UUID = UUID.randomUUID()
        var showRequested = false
        var notified = false
        var shown = false
        var granted = false
        var timedOut = false
        var settled = false
        /**
         * Stays null until a deadline is assigned, so null means no deadline is set, not a
         * deadline of zero.
         */
        var rewardDeadlineMs: Long? = null
        /**
         * Checking and expiry timers are separate handles so each can be cancelled on its own;
         * cancelTimers clears both.
         */
        var checkingTimer: AdTimerToken? = null
        var expiryTimer: AdTimerToken? = null
        var expired = false
        var closed = false

        /**
         * Cancels and clears both timers. The safe calls skip handles that are already null, so a
         * second call does nothing.
         */
        fun cancelTimers() {
            checkingTimer?.cancel()
            checkingTimer = null
            expiryTimer?.cancel()
            expiryTimer = null
        }
    }

    companion object {
        /**
         * Order matters: the catalog and session open first, and everything after them sits inside
         * try so a failure can release the session. The defaults give no rewarded ads and reduced
         * motion off.
         */
        internal fun create(
            context: Context,
            haptics: HapticSink,
            rewardedAdProvider: RewardedEngineAdProvider? = null,
            reducedMotion: () -> Boolean = { false },
        ): AndroidAppModel {
            val catalog = EscoreCatalog.fromNative()
            // A null session throws IllegalStateException here, before try, so the catch never
            // runs and there is nothing to release.
            val session = EscoreSession.openNative() ?: error("escore session unavailable")
            // Declared outside try so the catch block can still close it if a later step throws.
            var drivingHaptics: DrivingHaptics? = null
            try {
                // Every store below wraps the same context.lastConfirmedEngineDataStore, so all
                // preferences share one DataStore file. This store also needs the catalog's codec
                // to encode engine ids.
                val lastConfirmedEngineStore = LastConfirmedEngineStore(
                    context.lastConfirmedEngineDataStore,
                    catalog.lastConfirmedEngineCodec(),
                )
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
                // The identity lambda just returns the model's native token. Haptics and the
                // runtime factories capture this one value.
                val nativeToken = model.withNativeToken { it }
                // Driving haptics open only when the gateway reports availability; otherwise null
                // is passed on and the catch has nothing to close.
                drivingHaptics = if (gateway.available()) {
                    DrivingHaptics.open(nativeToken, DrivingHaptics.nativeGateway(gateway), haptics)
                } else {
                    null
                }
                // The audio factory takes a Boolean supplier as its flags. It is null when the
                // gateway reports no audio output, even if the gateway itself is available.
                val audioRuntimeFactory: ((() -> Boolean) -> NativeAudioRuntime)? =
                    if (gateway.audioOutputAvailable()) {
                        { flags ->
                            NativeAudioRuntime(
                                nativeToken,
                                NativeAudioRuntime.nativeGateway(gateway),
                                flags,
                                cueBus = CueBus(NativeAudioRuntime.nativeCueSource(gateway)),
                            )
                        }
                    } else {
                        null
                    }
                // Built once and captured by the viewport factory, so every viewport runtime it
                // creates shares the same stage source.
                val stageSource: StageModelSource? = if (gateway.available()) {
                    JniStageModelGateway.source(context, gateway)
                } else {
                    null
                }
                // Each call builds a new NativeViewportRuntime. The factory does not cache one.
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
                // supportsStage and supportsStudio are both derived from the viewport factory, so
                // they are true or false together. With an unavailable gateway both are false and
                // the drivingHaptics and viewport arguments are null; audio is null too if no
                // output is reported.
                return AndroidAppModel(
                    model = model,
                    catalog = catalog,
                    loadLastConfirmedEngine = lastConfirmedEngineStore::load,
                    frameScheduler = ChoreographerFrameScheduler(),
                    saveLastConfirmedEngine = lastConfirmedEngineStore::save,
                    haptics = haptics,
                    drivingHaptics = drivingHaptics,
                    audioRuntimeFactory = audioRuntimeFactory,
                    viewportRuntimeFactory = viewportRuntimeFactory,
                    rewardedAdProvider = rewardedAdProvider,
                    loadSoundPreferences = soundPreferenceStore::load,
                    saveSoundPreferences = soundPreferenceStore::save,
                    adTimer = MainThreadAdTimer(),
                    onAdQaEvent = { AdQaTrace.record(it) },
                    loadEngineLedger = enginePassStore::load,
                    saveEngineLedger = enginePassStore::save,
                    onRewardedEngineRequested = ::logRewardedEngineRequest,
                    diagnostics = AndroidAdDiagnostics.forContext(context),
                    loadCustomDrive = customDriveStore::load,
                    saveCustomDrive = customDriveStore::save,
                    clearCustomDrive = customDriveStore::clear,
                    hasCustomDrive = customDriveStore::exists,
                    loadClutchState = clutchModeStore::load,
                    saveClutchState = clutchModeStore::save,
                    reducedMotion = reducedMotion,
                    loadLeverSize = leverSizeStore::load,
                    saveLeverSize = leverSizeStore::save,
                    loadKnobHint = knobHintStore::load,
                    markKnobHintSeen = knobHintStore::markSeen,
                    supportsStage = viewportRuntimeFactory != null,
                    supportsStudio = viewportRuntimeFactory != null,
                    loadKeyboardPreference = keyboardPreferenceStore::load,
                    saveKeyboardPreference = keyboardPreferenceStore::save,
                    loadStudioSetup = studioSetupStore::load,
                    saveStudioSetup = studioSetupStore::save,
                    loadTuningProfiles = engineTuningStore::load,
                    saveTuningProfiles = engineTuningStore::save,
                    loadStudioTheme = studioThemeStore::load,
                    saveStudioTheme = studioThemeStore::save,
                )
            } catch (e: Throwable) {
                // Release the native resources opened so far before propagating the failure.
                drivingHaptics?.close()
                // The session is the other native handle opened before failure. The model and
                // stores wrap it or plain Kotlin objects, and are not closed separately.
                session.close()
                // Catching Throwable means errors as well as exceptions trigger cleanup. The
                // original throwable is rethrown unchanged.
                throw e
            }
        }
    }

    // Only marks the model closed. Native handles passed to the constructor are not released here.
    override fun close() {
        closed = true
    }
}
