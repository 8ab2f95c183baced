package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.EnginePasses
import io.elvero.enginesimulator.persistence.EngineTuningCodec
import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.StudioTheme
import java.util.concurrent.CancellationException

internal class AndroidAppModel(
    private val cockpit: CockpitModel,
    private val catalog: EscoreCatalog,
    private val wallNowMs: () -> Double,
    private val restoreLast: suspend () -> LastConfirmedEngine?,
    private val restoreSound: suspend () -> Boolean,
    private val restorePasses: suspend () -> String?,
    private val restoreCustomDrive: suspend () -> CustomDriveRestore,
    private val rememberCustomDrive: suspend (DriveAxes) -> Boolean,
    private val restoreCustomDriveIntroSeen: suspend () -> Boolean,
    private val restoreClutchMode: suspend () -> Int?,
    private val rememberClutchMode: suspend (Int) -> Boolean,
    private val restoreLeverSize: suspend () -> LeverSize?,
    private val rememberLeverSize: suspend (LeverSize) -> Boolean,
    private val restoreKnobHintShown: suspend () -> Boolean,
    private val restoreEngineTunings: suspend () -> String?,
    private val restoreStudioTheme: suspend () -> StudioTheme?,
    private val paidEngineIds: Set<String>,
    private val createAudio: (AndroidAppModel) -> NativeAudioRuntime?,
    private val createStage: (AndroidAppModel) -> NativeViewportRuntime?,
) : AutoCloseable {
    private val keyboardSettings = KeyboardSettings(
        cockpit = cockpit,
    )
    /**
     * Either runtime may be null, so every use goes through a null check.
     */
    private val audio = createAudio(this)
    private val stage = createStage(this)
    private var restoreStarted = false
    /**
     * These flags record edits made before restore finished, so restore keeps them instead of
     * overwriting them.
     */
    private var customDriveEditedBeforeRestore = false
    private var customDriveIntroSeen = false
    private var clutchModeBeforeRestore: Int? = null
    private var leverSizeEditedBeforeRestore = false
    private var engineReturnPending = false

    // Loads every saved setting once; a failed read falls back to its default, while
    // cancellation re-arms the restore so it can run again.
    suspend fun restoreOnce() {
        checkOpen()
        // The flag is set before the first suspension, so a second call made while reads are
        // pending returns at once.
        if (restoreStarted) return
        restoreStarted = true
        keyboardSettings.restore()
        // Captured before the suspending reads so canApplyStoredEngine can judge whether the
        // cockpit changed while they ran.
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
        // Checked again after the suspending reads, because close may have run while they were
        // suspended.
        checkOpen()
        // An unknown stored key or no saved record both yield the catalog's default engine.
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
        setEnginePasses(EnginePasses(paidEngineIds, restoredPasses, wallNowMs()))
        val restoredReturnNotice = getEnginePasses().returnNotice(
            requestedEngine = restoredEngine.key,
            wallNowMs = wallNowMs(),
        )
        // A pending return notice overrides the stored engine with the default one.
        val appliedEngine = restoredReturnNotice
            ?.let { catalog.defaultEngine }
            ?: restoredEngine
        setEngineTunings(EngineTuningCodec.parse(restoredEngineTunings, catalog))
        // If the cockpit moved on since restoreRevision, the stored engine is not applied and the
        // current choice stays.
        if (cockpit.canApplyStoredEngine(restoreRevision)) {
            engineReturnPending = false
            // Switching only on a real change avoids resetting controls when the engine is already
            // shown.
            if (cockpit.display.engine != appliedEngine.id) {
                cockpit.settleControls()
                cockpit.setEngine(appliedEngine.id)
            }
            restoredReturnNotice?.let { recordEngineReturn(it) }
        }
        // Tuning follows whichever engine is displayed now; an engine with no saved tuning gets
        // null.
        cockpit.setEngineTuning(getEngineTunings()[cockpit.display.engine].let {
            it?.toNative()
        })
        setSoundEnabled(soundEnabled)
        when (val restoredMode = restoredCustomDrive) {
            is CustomDriveRestore.Saved -> setCustomDrive(restoredMode.axes)
            // An unreadable saved drive is replaced by the catalog's custom axes, while a missing
            // one keeps the current axes.
            CustomDriveRestore.Broken -> {
                setCustomDrive(catalog.driveModeAxes(DriveModeId.CUSTOM, null))
            }
            CustomDriveRestore.Missing -> Unit
        }
        // An edit made before restore finished wins over the stored value and is written back.
        if (customDriveEditedBeforeRestore) {
            val edited = getCustomDrive()
            persistDrive { rememberCustomDrive(edited) }
        }
        customDriveIntroSeen = restoredIntroSeen
        // A clutch mode chosen before restore wins and is saved; otherwise a stored mode outside
        // 0..1 becomes 0.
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
        restoredLeverSize?.let(::setLeverSize)
        // A lever size edited before restore is written back after any stored size is applied.
        if (leverSizeEditedBeforeRestore) {
            val edited = getLeverSize()
            persistLever { rememberLeverSize(edited) }
        }
        // Once shown, the knob hint stays marked as shown.
        setKnobHintShown(getKnobHintShown() || restoredKnobHintShown)
        restoredTheme?.let(::setStudioTheme)
        stage?.setStudioTheme(getStudioTheme().abi)
        setStudioThemeRestored(true)
        setEngineReady(true)
        reconcileEngineReturn()
        syncPauseBoundary()
        audio?.syncBoundary()
        // Audio starts only while the app is visible.
        if (!getHidden()) {
            audio?.start()
        }
    }

}
