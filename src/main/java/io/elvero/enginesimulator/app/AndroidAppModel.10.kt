package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.Pedal
import io.elvero.enginesimulator.cockpit.StageHintKind
import io.elvero.enginesimulator.core.EngineDescriptor
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.EscoreFrameDriver
import io.elvero.enginesimulator.input.CockpitDispatcher
import io.elvero.enginesimulator.input.HapticAction
import io.elvero.enginesimulator.persistence.EngineTuning
import io.elvero.enginesimulator.persistence.EngineTuningChange
import io.elvero.enginesimulator.persistence.EngineTuningCodec
import io.elvero.enginesimulator.persistence.EngineTuningPatch
import io.elvero.enginesimulator.persistence.EngineTuningSectionState
import io.elvero.enginesimulator.persistence.StudioSetup
import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupLibrary
import io.elvero.enginesimulator.persistence.StudioSetupSaveException
import io.elvero.enginesimulator.persistence.StudioSetupSaveFailure
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the cockpit session and routes user actions to the cockpit, stage, audio and haptics
 * runtimes. It must be closed on the thread that created it.
 */
internal class AndroidAppModel(
    private val catalog: EscoreCatalog,
    private val cockpit: CockpitModel,
    private val input: CockpitDispatcher,
    private val frames: EscoreFrameDriver,
    private val audio: NativeAudioRuntime?,
    private val stage: NativeViewportRuntime?,
    private val drivingHaptics: DrivingHaptics?,
    private val rewardedAdProvider: RewardedEngineAdProvider?,
    internal val diagnostics: AdDiagnosticRecording,
    private val rememberClutchMode: suspend (Int) -> Boolean,
    private val slowViewSupported: Boolean,
    private val seeThroughSupported: Boolean,
    performHaptic: (HapticAction) -> Unit = {},
    hapticsMuted: () -> Boolean = { false },
): AutoCloseable {
    private var activeReward: ActiveRewardAttempt? = null
    private var closed = false
    private var clutchModeBeforeRestore: Int? = null
    private var tuningWrite: Job? = null

    /** Only the thread that created the model may close it. */
    private val owner: Thread = Thread.currentThread()

    // The watch promise suspends until the policy calls the resume callback it was given, so the
    // caller waits for that one result.
    private val rewardPolicy: RewardAttemptPolicy = RewardAttemptPolicy(
        immediateWatchPromise = { resume ->
            suspendCoroutine { continuation ->
                resume(continuation::resume)
            }
        },
    )

    // A supervisor job keeps one failed reward or tuning-write child from cancelling its siblings.
    // Close cancels it, which drops writes still waiting their turn.
    private val rewardJob: CompletableJob = SupervisorJob()
    private val rewardScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + rewardJob)

    /** Rewrites the saved setups through [transform], keeping only a library that decodes again. */
    private suspend fun mutateSavedSetups(transform: (StudioSetupLibrary) -> StudioSetupLibrary): Boolean {
        // This stays false when writeSavedSetups never hands over the documents, and the caller
        // reads that as nothing rewritten.
        var documentsRead = false
        writeSavedSetups { documents ->
            documentsRead = true
            try {
                val library = transform(decodeSetups(documents))
                // Decoding the freshly encoded library again means only a library that round-trips
                // is handed back for writing.
                decodeSetups(StudioSetupDocuments(library.encode())).encode()
            } catch (e: IllegalArgumentException) {
                // A parse failure in either decode is reported as a READ save failure.
                throw StudioSetupSaveException(StudioSetupSaveFailure.READ, e)
            }
        }
        return documentsRead
    }

    /** Loads a saved setup whose engine and transmission the catalog knows; returns whether it was applied. */
    suspend fun loadSavedSetup(setup: StudioSetup): Boolean {
        checkOpen()
        // Round-tripping the setup through decode checks its engine id against the catalog. The
        // transmission id is checked separately.
        if (
            !engineReady || adPending ||
            rewardDialogVisible ||
            StudioSetup.decode(
                documentJson = setup.encode(),
                validEngineIds = catalog.engines.map(EngineDescriptor::id).toSet(),
            ) == null || catalog.transmissions.none { it.id == setup.transmissionId }
        ) {
            return false
        }
        // Held inputs are dropped and controls settled before the engine changes, so no press
        // carries over to the new engine.
        input.cancelAll()
        cancelKeyboardInput()
        cockpit.settleControls()
        requestEngine(setup.engineId)
        // The requested engine may not end up displayed. In that case no other field of the setup
        // is applied.
        if (cockpit.display.engine != setup.engineId) {
            return false
        }
        // Each change below drops out-of-range values without reporting it, so true does not prove
        // that every field was taken.
        cockpit.engine = setup.engineId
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
            val engineId = cockpit.display.engine
            val tuning = engineTunings.effective(catalog, engineId)
            val rows = catalog.tuningRows(engineId)
            return EngineTuningSectionState(
                engineId = engineId,
                rows = rows,
                chargerLevel = catalog.chargerLevelOf(engineId, tuning),
                intakeLevel = catalog.intakeLevelOf(tuning.intakeLevel),
                crackleMap = tuning.crackleMap,
                valve = tuning.valve,
                factoryReset = rows.factoryPatch(catalog.defaultTuning(engineId))
                    .appliedTo(tuning) == tuning,
            )
        }

    /** Applies one representable option only to the visible engine's row. */
    fun changeEngineTuning(change: EngineTuningChange) {
        checkOpen()
        if (!engineReady) return
        val engineId = cockpit.display.engine
        applyEngineTuning(
            engineId,
            when (change) {
                is EngineTuningChange.Charger -> catalog.chargerLevelTuning(
                    engineId = engineId,
                    level = change.level,
                    base = engineTunings.effective(catalog, engineId),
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
        // A null result leaves the stored tuning, the save queue and the cockpit untouched.
        val updated = engineTunings.applying(catalog, engineId, patch)
        if (updated == null) {
            return
        }
        engineTunings = updated
        // The snapshot is serialized now, so later tuning changes cannot alter what this write
        // stores.
        val snapshot = EngineTuningCodec.serialize(updated, catalog)
        val previousWrite = tuningWrite
        // Writes run one after another so the newest snapshot is stored last.
        tuningWrite = rewardScope.launch {
            previousWrite?.join()
            saveEngineTuning(snapshot)
        }
        cockpit.engineTuning = updated[engineId]?.toNative()
    }

    /** Accepts only a transmission the catalog knows. */
    fun changeTransmission(transmission: Int) {
        checkOpen()
        if (!engineReady) return
        if (catalog.transmissions.any { it.id == transmission }) {
            cockpit.settleControls()
            cockpit.transmission = transmission
        }
    }

    /** Ignores unknown modes and releases throttle and brake before a switch. */
    fun changeClutchMode(mode: Int) {
        checkOpen()
        // Only modes 0 and 1 are accepted.
        if (mode !in 0 until 2) {
            return
        }
        if (!engineReady) {
            // Before the engine is ready, the mode is remembered for the restore and set on the
            // cockpit, but it is not persisted.
            clutchModeBeforeRestore = mode
        }
        if (cockpit.display.clutchMode == mode) {
            return
        }
        cockpit.settleControls()
        cockpit.setPedal(Pedal.THROTTLE, 0.0)
        cockpit.setPedal(Pedal.BRAKE, 0.0)
        cockpit.clutchMode = mode
        if (engineReady) persistClutch { rememberClutchMode(mode) }
    }

    /** Accepts only exhausts 0 to 2. */
    fun changeExhaust(exhaust: Int) {
        checkOpen()
        if (engineReady && exhaust in 0..2) cockpit.exhaust = exhaust
    }

    /** Accepts only sound tunes 0 to 2. */
    fun changeTune(tune: Int) {
        checkOpen()
        if (engineReady && tune in 0..2) cockpit.soundTune = tune
    }

    /** Switches the pop sound and lets the stage show the transition. */
    fun changePopSound(on: Boolean) {
        checkOpen()
        if (engineReady) {
            cockpit.popSound = on
            stage?.popTransition(gates.simPaused)
        }
    }

    /** Enters or leaves inspection, cancelling and releasing held inputs first. */
    fun toggleInspection() {
        checkOpen()
        // Leaving inspection is always allowed, but entering it needs enabled controls. Controls
        // are settled only on entry.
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
        if (slowViewSupported && !stageToolsDisabled) {
            slowView = !slowView
            stage?.setSlowView(slowView)
        }
    }

    /**
     * Toggles see-through, or the cutaway while a model is shown or a scene is
     * pending.
     */
    fun toggleSeeThrough() {
        checkOpen()
        if (seeThroughSupported && !stageToolsDisabled) {
            // A missing stage counts as no model shown and no scene pending, so this branch
            // toggles see-through.
            if ((stage?.modelShown != true) && stage?.scenePending != true) {
                seeThrough = !seeThrough
                stage?.setSeeThrough(seeThrough)
            } else {
                cutaway = !cutaway
                stage?.setCutaway(cutaway)
            }
        }
    }

    fun setStageLayout(width: Double, height: Double, top: Double, bottom: Double) {
        checkOpen()
        stage?.setLayout(StageLayout(width, height, top, bottom))
    }

    fun stageInput() {
        checkOpen()
        onBenchInput()
    }

    fun turnStage(dx: Double, dy: Double) {
        checkOpen()
        stage?.turn(dx, dy)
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
        // The thread check runs before the closed check, so a close from another thread throws
        // even after the model is closed.
        check(Thread.currentThread() === owner) {
            "app model closed from another thread"
        }
        if (closed) {
            return
        }
        stop()
        // A pending reward is logged as invalidated before its timers are cancelled and it is
        // dropped.
        activeReward?.let { leaving ->
            recordSafely(diagnostics, AdDiagnosticEvent.INVALIDATED_LEAVE, leaving.diagnosticId)
        }
        activeReward?.cancelTimers()
        activeReward = null
        rewardPolicy.cleanup()
        rewardJob.cancel()
        frames.close()
        cockpit.onNativeRefresh = null
        // Listeners are cleared before the provider closes, so it keeps no callback into this
        // model.
        rewardedAdProvider?.coveringChangedListener = null
        rewardedAdProvider?.loadStatusChangedListener = null
        rewardedAdProvider?.consentPresentationListener = null
        rewardedAdProvider?.close()
        audio?.close()
        stage?.close()
        drivingHaptics?.close()
        cockpit.close()
        // This is set last, so if any step above throws, the model stays open and close can run
        // again.
        closed = true
    }
}
