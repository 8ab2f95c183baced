/*
 * Drives one native engine viewport for a simulation session from a single owner thread, turning
 * per-frame cockpit snapshots into frames that host callbacks draw. frame() creates or replaces
 * the viewport whenever the engine or transmission changes, applies the layout, steps the native
 * side and then hands either a legacy StageFrame or a model StageModelFrame to the callbacks. A
 * StageSceneGate chooses between a legacy scene read synchronously through the ViewportGateway and
 * a model scene loaded asynchronously through the optional StageModelSource. Loader results are
 * matched against the viewport handle and viewportGeneration so that stale ones are dropped. The
 * forceDraw flag is shared by setters, input methods and loader callbacks so that the next frame
 * draws even when the native step asks for no render. releaseViewport resets all per-viewport
 * state, and close() ends the object for good.
 */
package io.elvero.enginesimulator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.core.NativeCanvasSize
import io.elvero.enginesimulator.core.NativeView
import io.elvero.enginesimulator.core.NativeViewportCamera
import io.elvero.enginesimulator.core.NativeViewportDraw
import io.elvero.enginesimulator.core.NativeViewportFrame
import io.elvero.enginesimulator.core.NativeViewportLight
import io.elvero.enginesimulator.core.NativeViewportMaterial
import io.elvero.enginesimulator.core.NativeViewportMesh
import io.elvero.enginesimulator.core.NativeViewportPose
import io.elvero.enginesimulator.core.NativeViewportScene

/**
 * Owns at most one native viewport at a time. session is passed to every create and step call,
 * reducedMotion is polled at construction and at the start of each frame, and models enables the
 * asynchronous model path. Without models only legacy scenes are shown.
 */
class NativeViewportRuntime(
    private val session: Long,
    private val gateway: ViewportGateway,
    private val reducedMotion: () -> Boolean = { false },
    private val models: StageModelSource? = null
) : AutoCloseable {
    // The native create call writes the bang tick and the pop-effects flag into this array at
    // CREATED_BANG_TICK and CREATED_POP_EFFECTS. replaceScene refills it with CREATED_UNSET first
    // so that an unwritten slot can be detected.
    private val createdSnapshot = LongArray(CREATED_FIELDS)
    // Captured at construction. Every public entry point and callback setter checks it, so all
    // state here is touched by only this thread, apart from loader callbacks, whose threading is
    // decided by the loader.
    private val owner = Thread.currentThread()
    // Zero means no live viewport. Input methods return early and frame() tries to create one.
    private var viewport = 0L
    // Together with transmission, -1 means no scene. frame() compares both with the snapshot, and
    // any difference triggers replaceScene.
    private var engine = -1
    private var transmission = -1
    // Whether the current layout has been accepted by the current viewport. It is cleared by a new
    // layout or a new viewport so that applyLayout sends the frame again.
    private var frameApplied = false
    // Pointer ids whose phase 0 was accepted and whose phase 2 has not been seen yet.
    // releaseViewport sends each one a release, in insertion order, before destroying the
    // viewport.
    private val heldPointers = LinkedHashSet<Long>()
    private var layout: StageLayout? = null
    // Last applied reduced-motion value. setReducedMotion compares against it so that native and
    // effect updates happen only on a change.
    private var reducedMotionEnabled = reducedMotion()
    // Last legacy scene handed to onScene. A newly attached onScene callback receives it at once.
    private var cachedScene: StageScene? = null
    private var pose: NativeViewportPose? = null
    private var effects: StageEffectValues? = null

    // Attaching a callback replays the cached legacy scene immediately, so a late-attached
    // renderer does not wait for the next scene change. Null is still accepted after close so the
    // host can detach.
    internal var onScene: ((StageScene?) -> Unit)? = null
        set(value) {
            check(Thread.currentThread() === owner) { "viewport callback changed from another thread" }
            check(!closed || value == null) { "viewport is closed" }
            field = value
            value?.let { callback -> cachedScene?.let(callback) }
            forceDraw = true
        }
    // frame() returns early until both onScene and onFrame are set. Changing this one forces a
    // redraw so the new renderer gets a frame.
    internal var onFrame: ((StageFrame) -> Boolean)? = null
        set(value) {
            check(Thread.currentThread() === owner) { "viewport callback changed from another thread" }
            check(!closed || value == null) { "viewport is closed" }
            field = value
            forceDraw = true
        }

    // If a model scene is already held and the new callback returns false for it, rejectModel
    // fails the request and may fall back to the legacy scene.
    internal var onModelScene: ((StageModelScene?) -> Boolean)? = null
        set(value) {
            check(Thread.currentThread() === owner) { "viewport callback changed from another thread" }
            check(!closed || value == null) { "viewport is closed" }
            field = value
            val current = modelScene
            if (value != null && current != null && !value(current)) rejectModel()
            forceDraw = true
        }
    // requestModel starts a model request only when both onModelScene and this callback are set.
    internal var onModelFrame: ((StageModelFrame) -> Boolean)? = null
        set(value) {
            check(Thread.currentThread() === owner) { "viewport callback changed from another thread" }
            check(!closed || value == null) { "viewport is closed" }
            field = value
            forceDraw = true
        }

    // Polled by frame() only while the gate is not waiting. The first true result sets firstDrawn,
    // which then stays true.
    var onPresented: (() -> Boolean)? = null
        set(value) {
            check(Thread.currentThread() === owner) { "viewport callback changed from another thread" }
            check(!closed || value == null) { "viewport is closed" }
            field = value
        }

    /** True while a prepared model is on screen. */
    var modelShown by mutableStateOf(false)
        private set

    /** Latest nonzero gesture mode reported by a frame step. */
    var gestureMode = 0
        private set
    // Afterfire state built per viewport from the created tick, shared with model effects and
    // cleared on release.
    private var afterfire: StageAfterfire? = null
    // Pop-effects state seen on the previous effect input. It lets stepAfterfire detect an
    // off-to-on change.
    private var afterfirePopEffects = false
    // Set once a model request token is issued. frame() then consults the gate on every step
    // through decideModel.
    private var modelRequested = false
    // Token returned by the model gateway's request call, or 0 when none. rejectModel fails this
    // token on the native side.
    private var modelToken = 0L
    private var modelScene: StageModelScene? = null
    private var modelPose: StageModelPose? = null
    private var modelEffects: StageModelEffectsState? = null
    // Whether effectInput holds values read during this step. drawModel passes null instead of
    // stale input.
    private var effectInputValid = false
    // Step timing saved by stepAfterfire for the later drawModel call in the same frame.
    private var lastStepDt = 0.0
    private var lastStepPaused = false
    // Incremented on every replaceScene. A loader callback captures it so that a result for an
    // older viewport is discarded even if the new handle has the same value.
    private var viewportGeneration = 0L
    private var closed = false
    // Starts true so the first usable frame is drawn regardless of the native render flag.
    private var forceDraw = true
    // View restored on the next viewport. It is updated from the native view when a viewport is
    // released, and it starts from the gateway's default view.
    private var lastView = gateway.viewCreate()
    // Assembly of the previous viewport. replaceScene reuses lastView only when engine and
    // transmission both match.
    private var lastEngine = -1
    private var lastTransmission = -1
    private val gate = StageSceneGate()
    private val modelStatus = StageModelStatus()
    // Engine whose model orbit was last applied. The orbit from the model info is used only the
    // first time a model appears for a given engine.
    private var lastModelEngine = -1
    private val studio = StageStudioLighting()
    // Long.MIN_VALUE differs from any reported generation in practice, so the first model status
    // fetches studio lighting.
    private var studioGeneration = Long.MIN_VALUE
    private val effectInput = StageModelEffectInput()

    /** True while the requested model scene is still pending. */
    var scenePending by mutableStateOf(false)
        private set

    /** True once the host reported a presented frame. */
    var firstDrawn by mutableStateOf(false)
        private set

    /** Model cutaway rendering. */
    var cutaway = true
        set(value) {
            check(Thread.currentThread() === owner) { "viewport cutaway changed from another thread" }
            // Forwarded only on a change and only while a viewport is live. Otherwise requestModel
            // pushes the current value when the next viewport is created.
            if (field != value) {
                field = value
                if (viewport != 0L) models?.gateway?.setCutaway(viewport, value)
                forceDraw = true
            }
        }

    /** Presentation preference. The native runtime never changes with it. */
    var seeThrough = false
        set(value) {
            check(Thread.currentThread() === owner) { "viewport see-through changed from another thread" }
            // Only forces a redraw. The value reaches the renderer through StageFrame.
            if (field != value) {
                field = value
                forceDraw = true
            }
        }

    /** Slow-motion view; forwarded to the live viewport. */
    var slowView = false
        set(value) {
            check(Thread.currentThread() === owner) { "viewport slow view changed from another thread" }
            if (field != value) {
                field = value
                // Also reapplied by replaceScene to each new viewport while enabled.
                if (viewport != 0L) gateway.setSlowView(viewport, value)
                forceDraw = true
            }
        }

    /** Studio model theme, 0 to 3. */
    var studioTheme = 0
        set(value) {
            check(Thread.currentThread() === owner) { "viewport studio theme changed from another thread" }
            // Values outside 0 until THEME_COUNT are ignored and the previous theme is kept, so
            // setting 7 leaves studioTheme unchanged.
            if (value in 0 until StageModelAbi.THEME_COUNT && field != value) {
                field = value
                if (viewport != 0L) models?.gateway?.setStudioTheme(viewport, value)
                forceDraw = true
            }
        }

    // Invalid layouts and layouts equal to the current one are ignored. Without a viewport the
    // layout is only stored and is sent by the next frame through applyLayout.
    fun setLayout(next: StageLayout) {
        checkOpen()
        if (!next.valid || layout == next) return
        layout = next
        frameApplied = false
        forceDraw = true
        if (viewport != 0L) applyLayout()
    }

    // Runs one frame in order: sync reduced motion, ensure a viewport for the snapshot's engine
    // and transmission, report presentation, apply the layout, step natively, step afterfire, let
    // the gate settle the scene and then draw. Every early return leaves forceDraw set, so the
    // frame is retried next time.
    fun frame(
        state: CockpitSnapshot,
        dt: Double,
        paused: Boolean,
        hidden: Boolean
    ) {
        checkOpen()
        // Polled every frame, so a change in the system setting takes effect without any other
        // call.
        setReducedMotion(reducedMotion())
        if (onScene == null || onFrame == null) return
        // A failed create leaves viewport at 0, so this branch retries creation on every frame.
        if (
            viewport == 0L ||
            engine != state.engine ||
            transmission != state.transmission
        ) {
            replaceScene(state.engine, state.transmission, paused)
        }
        // Skipped while the gate waits for a model, so a presented placeholder does not count as
        // the first drawn frame.
        if (!gate.waiting) onPresented?.let { presented -> if (presented() && !firstDrawn) firstDrawn = true }
        // applyLayout returns false until a layout is set and the native side has accepted it, so
        // nothing is stepped before the canvas has a size.
        if (viewport == 0L || !applyLayout()) return
        val result = gateway.step(viewport, session, dt, paused, hidden) ?: return
        if (result.gestureMode != 0) gestureMode = result.gestureMode
        // Runs before the gate decision so that effect input and afterfire are current when a
        // model frame is built.
        val rendered = stepAfterfire(dt, paused, hidden)
        // A failed model delivery with no usable fallback stops the frame here.
        if (modelRequested && !decideModel()) return
        if (gate.waiting) return
        // Afterfire changes on the model path need a redraw even when the native step did not ask
        // for one.
        if (gate.modelShown && rendered) forceDraw = true
        // A hidden viewport is still stepped above but never drawn. A visible one draws when the
        // native side asks for it or a redraw is pending.
        if (hidden || (!result.render && !forceDraw)) return
        if (gate.modelShown) {
            drawModel(result)
            return
        }
        // The legacy pose is filled in place from the native viewport before each draw.
        val localPose = pose ?: return
        if (!gateway.pose(viewport, localPose)) return
        val localCamera = gateway.camera(viewport) ?: return
        val callback = onFrame ?: return
        // forceDraw is cleared only when the callback reports that it drew, so a refused frame is
        // retried.
        if (callback(
                StageFrame(
                    state = result,
                    pose = localPose,
                    camera = localCamera,
                    effects = effects,
                    seeThrough = seeThrough,
                    reducedMotion = reducedMotionEnabled,
                    afterfireSeeds = afterfire?.seed
                )
            )
        ) {
            forceDraw = false
        }
    }

    // Returns without effect when there is no viewport or the native transition reports false.
    // Otherwise afterfire is stepped with dt 0 and hidden true, which update treats as paused, so
    // its state syncs without advancing time.
    fun popTransition(paused: Boolean) {
        checkOpen()
        val live = viewport
        if (live == 0L || !gateway.popTransition(live, session, paused)) return
        if (stepAfterfire(dt = 0.0, paused = paused, hidden = true) && gate.modelShown) {
            forceDraw = true
        }
    }

    // Applies the value to model effects and afterfire even without a viewport. The native call
    // and redraw happen only while one is live.
    fun setReducedMotion(enabled: Boolean) {
        checkOpen()
        if (reducedMotionEnabled == enabled) return
        reducedMotionEnabled = enabled
        modelEffects?.setReducedMotion(enabled)
        afterfire?.reduced = enabled
        if (viewport == 0L) return
        gateway.setReducedMotion(viewport, enabled)
        forceDraw = true
    }

    // Orbit input is dropped without a viewport. Otherwise it is forwarded and a redraw is forced.
    fun turn(
        dx: Double,
        dy: Double
    ) {
        checkOpen()
        val handle = viewport.takeIf { it != 0L } ?: return
        gateway.turn(handle, dx, dy)
        forceDraw = true
    }

    fun zoom(factor: Double) {
        checkOpen()
        val handle = viewport.takeIf { it != 0L } ?: return
        gateway.zoom(handle, factor)
        forceDraw = true
    }

    // Uses a fresh default view from viewCreate, not the saved lastView.
    fun resetOrbit() {
        checkOpen()
        val handle = viewport.takeIf { it != 0L } ?: return
        gateway.setView(handle, gateway.viewCreate())
        forceDraw = true
    }

    fun showPreset(preset: Int) {
        checkOpen()
        val handle = viewport.takeIf { it != 0L } ?: return
        gateway.showPreset(handle, preset)
        forceDraw = true
    }

    // Null when there is no viewport. Otherwise the native answer is returned unchanged.
    fun matchingPreset(): Int? {
        checkOpen()
        return viewport.takeIf { it != 0L }?.let(gateway::matchingPreset)
    }

    // Returns -1 without a viewport. Otherwise it returns the native hit result, and a result of 0
    // or more updates the held set so teardown can release pointers still down.
    fun pointer(
        phase: Int,
        id: Long,
        x: Double,
        y: Double
    ): Int {
        checkOpen()
        val handle = viewport.takeIf { it != 0L } ?: return -1
        return gateway.pointer(handle, phase, id, x, y).also { hit ->
            if (hit >= 0) {
                // Phase 0 starts holding a pointer, phase 2 releases it.
                when (phase) {
                    0 -> heldPointers += id
                    2 -> heldPointers -= id
                }
            }
        }
    }

    // Unlike checkOpen, a call after close is ignored instead of throwing.
    fun requestDraw() {
        check(Thread.currentThread() === owner) { "viewport redraw requested from another thread" }
        if (closed) return
        forceDraw = true
    }

    // Destroys any current viewport, creates one for the given assembly, restores the camera view
    // and starts either a model request or a legacy scene load.
    private fun replaceScene(
        nextEngine: Int,
        nextTransmission: Int,
        paused: Boolean
    ) {
        releaseViewport()
        createdSnapshot.fill(CREATED_UNSET)
        // The new viewport starts with the current pause and reduced-motion state.
        val handle = gateway.create(session, paused, reducedMotionEnabled, createdSnapshot)
        if (handle == 0L) return
        viewport = handle
        val tick = createdSnapshot[CREATED_BANG_TICK]
        val pops = createdSnapshot[CREATED_POP_EFFECTS]
        // A pop-effects slot other than 0 or 1, or an unset tick, means the native create did not
        // fill the snapshot, which throws.
        check(tick != CREATED_UNSET && (pops == 0L || pops == 1L)) {
            "viewport create snapshot was not written"
        }
        afterfire = StageAfterfire(MAX_MODEL_OUTLETS, tick, reducedMotionEnabled)
        afterfirePopEffects = pops == 1L
        // Keep the current view within one assembly; a new assembly gets an adjusted view.
        gateway.setView(
            handle,
            if (nextEngine == lastEngine && nextTransmission == lastTransmission) lastView else gateway.viewForNewAssembly(lastView)
        )
        // Recorded after the view choice so that the next replacement compares against this
        // assembly.
        lastEngine = nextEngine
        lastTransmission = nextTransmission
        if (slowView) gateway.setSlowView(handle, true)
        engine = nextEngine
        transmission = nextTransmission
        frameApplied = false
        viewportGeneration += 1
        // With no model request, the gate is reset to not requested and the legacy scene is loaded
        // at once. deliverLegacy releases the viewport again if the scene cannot be read.
        if (!requestModel(handle, nextEngine)) {
            gate.reset(requested = false)
            scenePending = false
            modelShown = false
            if (!deliverLegacy()) return
        }
    }

    // Pushes cutaway and theme to the new viewport first, even when no model request follows.
    // Returns false without a model source, without both model callbacks, or when the request
    // token is 0.
    private fun requestModel(handle: Long, engineId: Int): Boolean {
        val source = models ?: return false
        source.gateway.setCutaway(handle, cutaway)
        source.gateway.setStudioTheme(handle, studioTheme)
        if (onModelScene == null || onModelFrame == null) return false
        val token = source.gateway.request(handle)
        if (token == 0L) return false
        modelToken = token
        modelRequested = true
        gate.reset(requested = true)
        scenePending = true
        modelShown = false
        forceDraw = true
        val capturedGeneration = viewportGeneration
        // The callback checks closed, handle and generation so that a load finishing after release
        // or replacement only frees its asset.
        source.loader.load(engineId) { result ->
            if (closed || viewport != handle || viewportGeneration != capturedGeneration) {
                if (result.asset != 0L) source.gateway.releaseAsset(result.asset)
                return@load
            }
            if (result.asset != 0L) {
                // The asset is released after attach on this path as well, so the callback never
                // keeps its reference.
                source.gateway.attach(handle, token, result.asset)
                source.gateway.releaseAsset(result.asset)
            } else {
                // Passes the loader's failure value with the token so the native side can end the
                // pending request.
                source.gateway.fail(handle, token, result.failure)
            }
            // Forces a redraw so the next frame reads the new status through decideModel.
            forceDraw = true
        }
        return true
    }

    /**
     * Reads the model status once and applies the gate's decision. Returns
     * false when the scene could not be delivered.
     */
    private fun decideModel(): Boolean {
        val source = models ?: return true
        // A failed status read passes null to the gate, which decides what a missing status means.
        val status = if (source.gateway.status(viewport, modelStatus)) modelStatus else null
        when (gate.update(status)) {
            StageSceneGate.Decision.MODEL -> {
                // If the model cannot be delivered, rejectModel gets a chance to fall back. Only
                // when both fail does this return false.
                if (!deliverModel(status!!) && !rejectModel()) return false
            }
            StageSceneGate.Decision.LEGACY -> if (!deliverLegacy()) return false
            StageSceneGate.Decision.NONE -> Unit
        }
        if (status != null && gate.modelShown && status.studioGeneration != studioGeneration) {
            // The studio lighting is refreshed when its generation changed.
            if (source.gateway.studioLighting(status.studioTheme, studio)) {
                studioGeneration = status.studioGeneration
                forceDraw = true
            }
        }
        // Published to Compose state after each decision so the UI follows the gate.
        scenePending = gate.waiting
        modelShown = gate.modelShown
        return true
    }

    // Fails the pending token with code 1 when a viewport and token exist, then asks the gate what
    // follows. Returns true unless the gate answers LEGACY and the legacy delivery fails.
    private fun rejectModel(): Boolean {
        val live = viewport
        if (live != 0L && modelToken != 0L) {
            models?.gateway?.fail(live, modelToken, 1)
        }
        return gate.modelRejected() != StageSceneGate.Decision.LEGACY || deliverLegacy()
    }

    // Replaces any model scene with the native legacy scene. dropModel runs first so the model
    // callback receives null before onScene receives the new scene.
    private fun deliverLegacy(): Boolean {
        val live = viewport.takeIf { it != 0L } ?: return false
        dropModel()
        val (nextScene, nextPose) = loadScene(live) ?: run {
            // An unreadable scene releases the viewport.
            releaseViewport()
            return false
        }
        cachedScene = nextScene
        pose = nextPose
        // Effect values are built from the pose's parameter arrays once per scene, not per frame.
        val sampled = StageEffectValues(nextPose.instanceParams, nextPose.drawParams)
        effects = sampled
        onScene?.invoke(cachedScene)
        scenePending = false
        modelShown = false
        forceDraw = true
        return true
    }

    private fun deliverModel(status: StageModelStatus): Boolean {
        val source = models ?: return false
        val live = viewport
        // The scene is tagged with the status's scene generation so renderers can tell loads
        // apart.
        val next = loadModel(source.gateway, live, status.sceneGeneration) ?: return false
        // The studio lighting is fetched before anything is shown.
        if (!source.gateway.studioLighting(status.studioTheme, studio)) return false
        if (cachedScene != null) { // a legacy scene shown only while this loaded.
            cachedScene = null
            onScene?.invoke(null)
        }
        pose = null
        effects = null
        modelScene = next
        val capacity = next.info
        // The pose buffers are sized from the scene info's capacities, so the native pose call can
        // fill them in place each frame.
        modelPose = StageModelPose(
            capacity.nodeCount,
            capacity.instanceCapacity,
            capacity.drawCapacity,
            capacity.materialCount,
            capacity.outletCount
        )
        // A missing or refusing callback clears the new scene and pose and returns false, and
        // decideModel then calls rejectModel.
        val callback = onModelScene ?: return false.also { modelScene = null; modelPose = null }
        if (!callback(next)) {
            modelScene = null
            modelPose = null
            return false
        }
        studioGeneration = status.studioGeneration
        // Model effects share the viewport's afterfire instance, so afterfire stepped in
        // stepAfterfire drives the model outlets as well.
        modelEffects = next.effects?.let { description ->
            StageModelEffectsState(description, initialTick = 0L, reduceMotion = reducedMotionEnabled, shared = afterfire)
        }
        // The orbit is applied only when every part is finite and the radius is positive. For
        // example, a NaN theta keeps the current view, but the engine is still recorded so the
        // check does not repeat.
        if (engine != lastModelEngine) {
            val target = next.info
            if (
                target.orbitTheta.isFinite() &&
                target.orbitPhi.isFinite() &&
                target.orbitRadius.isFinite() &&
                target.orbitRadius > 0.0
            ) {
                gateway.setView(live, NativeView(target.orbitTheta, target.orbitPhi, target.orbitRadius))
            }
            lastModelEngine = engine
        }
        forceDraw = true
        return true
    }

    // Fills modelPose and reads the camera for this frame, updates model effects with this step's
    // input, crank angle and timing, then hands everything to onModelFrame. Any missing piece
    // skips the draw and leaves forceDraw set.
    private fun drawModel(result: NativeViewportFrame) {
        val source = models ?: return
        val localPose = modelPose ?: return
        if (!source.gateway.pose(viewport, localPose)) return
        val localCamera = gateway.camera(viewport) ?: return
        modelEffects?.draw(
            if (effectInputValid) effectInput else null,
            result.crankAngle,
            lastStepDt,
            lastStepPaused,
            slowView,
            reducedMotionEnabled,
            localPose,
            localCamera.eye,
            localCamera.aspect
        )
        val callback = onModelFrame ?: return
        if (
            callback(
                StageModelFrame(
                    state = result,
                    pose = localPose,
                    camera = localCamera,
                    studio = studio,
                    studioGeneration = studioGeneration,
                    effects = modelEffects
                )
            )
        ) {
            // A presented frame clears the pending redraw; otherwise the next frame retries.
            forceDraw = false
        }
    }

    // Notifies onModelScene with null only if a scene was held, then clears the per-scene buffers
    // and the effect-input flag.
    private fun dropModel() {
        if (modelScene != null) {
            modelScene = null
            onModelScene?.invoke(null)
        }
        modelPose = null
        modelEffects = null
        effectInputValid = false
    }

    // Reads the model effect input, records step timing and advances afterfire. Returns the result
    // of the afterfire update, which frame() and popTransition use to force a model redraw.
    // Returns false when there is no model source, the input read fails or no afterfire exists.
    private fun stepAfterfire(
        dt: Double,
        paused: Boolean,
        hidden: Boolean
    ): Boolean {
        val live = viewport
        val valid = models?.gateway?.let { source ->
            source.effectInput(live, effectInput)
        } == true
        effectInputValid = valid
        if (!valid) return false
        lastStepDt = dt
        lastStepPaused = paused
        val fire = afterfire ?: return false
        // Resync the afterfire tick when pop effects turn on.
        if (!afterfirePopEffects && effectInput.popEffectsEnabled) fire.syncTick(effectInput.bangTick)
        afterfirePopEffects = effectInput.popEffectsEnabled
        fire.reduced = reducedMotionEnabled
        modelEffects?.markDriven()
        val localPose = if (gate.modelShown) modelPose else null
        // dt is capped at 0.05 and non-finite values become 0. For example, 0.2 becomes 0.05 and
        // NaN becomes 0.0. Hidden steps count as paused.
        return fire.update(
            dt = dt.takeIf(Double::isFinite)?.let { minOf(0.05, it) } ?: 0.0,
            tick = effectInput.bangTick,
            amount = effectInput.bang,
            exhaust = effectInput.exhaust,
            paused = paused || hidden
        ) { row ->
            localPose != null && row < localPose.outletCount &&
                (row + 1) * StageModelAbi.OUTLET_FLOATS <= localPose.outlets.size && localPose.outlets[row * StageModelAbi.OUTLET_FLOATS + 6] != 0.0f
        }
    }

    // Reads and checks a complete model scene from the native side. Any count out of range, any
    // failed mesh or material read, an unreadable effect snapshot or an effect outlet count above
    // the scene's returns null. Textures and their extra levels are optional.
    private fun loadModel(
        model: StageModelGateway,
        handle: Long,
        generation: Long
    ): StageModelScene? {
        val info = StageModelSceneInfo()
        if (!model.scene(handle, info)) return null
        if (
            info.nodeCount !in 0..MAX_MODEL_NODES ||
            info.meshCount !in 0..MAX_MODEL_ITEMS ||
            info.materialCount !in 0..MAX_MODEL_ITEMS ||
            info.textureCount !in 0..MAX_MODEL_TEXTURES ||
            info.instanceCapacity !in 0..MAX_MODEL_INSTANCES ||
            info.drawCapacity !in 0..MAX_MODEL_DRAWS ||
            info.outletCount !in 0..MAX_MODEL_OUTLETS
        ) return null
        val meshes = ArrayList<StageModelMesh>()
        for (index in 0 until info.meshCount) meshes += model.mesh(handle, index) ?: return null
        val materials = ArrayList<StageModelMaterialData>()
        for (index in 0 until info.materialCount) {
            materials += StageModelMaterialData().also { if (!model.material(handle, index, it)) return null }
        }
        val textures = ArrayList<StageModelTexture?>()
        // A texture read may return null. Its slot stays null so indices still line up with the
        // info's texture count.
        for (index in 0 until info.textureCount) textures += model.texture(handle, index)
        val textureLevels = ArrayList<List<StageModelImage>>()
        textures.forEachIndexed { index, texture ->
            val levels = ArrayList<StageModelImage>()
            // Levels from 1 up to levelCount minus 1 are read separately. A null texture gives an
            // empty level list.
            texture?.let { description ->
                for (level in 1 until description.levelCount) {
                    levels += model.textureLevel(handle, index, level) ?: return@let
                }
            }
            // A missing level ends the chain at the levels read so far.
            textureLevels += levels
        }
        val shadowRaw = info.contactShadow
        // The shadow is kept only when all values are finite, values 3 and 4 are positive and
        // value 5 lies in 0..1. Otherwise the scene loads without a shadow.
        val shadow = shadowRaw.takeIf { values -> values.all(Double::isFinite) && values[3] > 0 && values[4] > 0 && values[5] in 0.0..1.0 }
            ?.let { values ->
                StageShadow(
                    values[0].toFloat(),
                    values[1].toFloat(),
                    values[2].toFloat(),
                    values[3].toFloat(),
                    values[4].toFloat(),
                    values[5].toFloat(),
                    frontOnly = false
                )
            }
        // An unreadable effect snapshot rejects the whole scene.
        val effects = StageModelEffectsData.read(model, handle, info.nodeCount, info.materialCount)
            ?: return null
        if (effects.outletCount > info.outletCount) return null
        return StageModelScene(generation, engine, info, meshes, materials, textures, textureLevels, shadow, effects)
    }

    // Reads the legacy scene and every mesh, material, draw and light, then checks
    // cross-references and sizes. Any failed read or check returns null, which makes deliverLegacy
    // release the viewport.
    private fun loadScene(handle: Long): Pair<StageScene, NativeViewportPose>? {
        val info = gateway.scene(handle) ?: return null
        val shadow = StageShadow.from(info) ?: return null
        // The native counts are Long, so they are compared with Long limits before the indices are
        // narrowed to Int.
        if (
            info.meshCount !in 0..MAX_SCENE_ITEMS ||
            info.materialCount !in 0..MAX_SCENE_ITEMS ||
            info.drawCount !in 0..MAX_SCENE_ITEMS ||
            info.lightCount !in 0..MAX_SCENE_ITEMS ||
            info.segmentCount !in 0..MAX_SCENE_SEGMENTS
        ) return null
        val meshes = ArrayList<NativeViewportMesh>()
        for (index in 0 until info.meshCount) meshes += gateway.mesh(handle, index.toInt()) ?: return null
        val materials = ArrayList<NativeViewportMaterial>()
        for (index in 0 until info.materialCount) materials += gateway.material(handle, index.toInt()) ?: return null
        val draws = ArrayList<NativeViewportDraw>()
        for (index in 0 until info.drawCount) draws += gateway.draw(handle, index.toInt()) ?: return null
        val lights = ArrayList<NativeViewportLight>()
        for (index in 0 until info.lightCount) lights += gateway.light(handle, index.toInt()) ?: return null
        // Draws must reference existing meshes and materials. Each vertex takes eight floats, so a
        // 3-vertex mesh needs exactly 24 floats, and every index must name one of its vertices.
        if (
            draws.any { draw ->
                draw.mesh !in meshes.indices ||
                    draw.material !in materials.indices ||
                    draw.instanceCount < 0
            } ||
            meshes.any { mesh ->
                // At most two million vertices of eight floats each.
                mesh.vertexCount < 0 ||
                    mesh.vertexCount > 2_000_000 ||
                    mesh.vertices.size != mesh.vertexCount * 8 ||
                    mesh.indices.any { index -> index !in 0 until mesh.vertexCount }
            } ||
            draws.sumOf { it.instanceCount.toLong() } > MAX_POSE_INSTANCES
        ) return null
        val sceneSegments = StageSceneSegments.fromNative(info, meshes)
        val poseValues =
            NativeViewportPose(
                drawCount = draws.size,
                instanceCount = draws.sumOf { it.instanceCount },
                lightCount = lights.size,
                segmentCount = info.segmentCount.toInt()
            )
        return StageScene(
            info = info,
            meshes = meshes,
            materials = materials,
            draws = draws,
            lights = lights,
            staticDraws = BooleanArray(draws.size) { index -> draws[index].seeThrough },
            seeThroughOpacity = info.seeThroughOpacity,
            segments = sceneSegments,
            shadows = shadow
        ) to poseValues
    }

    // Sends the stored layout once per viewport. A missing layout or a null canvas size from
    // setFrame returns false and leaves frameApplied clear, so the next frame tries again.
    private fun applyLayout(): Boolean {
        if (frameApplied) return true
        layout
            ?.let { gateway.setFrame(viewport, it) }
            ?: return false
        frameApplied = true
        return true
    }

    // Releases the viewport but keeps the runtime usable. The next frame creates a new viewport.
    fun stop() {
        checkOpen()
        releaseViewport()
    }

    private fun checkOpen() {
        check(Thread.currentThread() === owner) { "viewport called from another thread" }
        check(!closed) { "viewport is closed" }
    }

    // Tears down the current viewport and resets all per-viewport state. The reset runs even with
    // no viewport, so it can be called repeatedly.
    private fun releaseViewport() {
        if (viewport != 0L) {
            // Sends a release with NaN coordinates for each held pointer, so the native side does
            // not keep a pointer held after destroy.
            heldPointers.forEach { id ->
                gateway.pointer(viewport, 2, id, Double.NaN, Double.NaN)
            }
            // The view is saved before destroy so the next viewport can restore it.
            gateway.view(viewport)?.let { lastView = it }
            cachedScene = null
            onScene?.invoke(null)
            dropModel()
            gateway.destroy(viewport)
        }
        heldPointers.clear()
        viewport = 0L
        engine = -1
        transmission = -1
        frameApplied = false
        pose = null
        effects = null
        afterfire = null
        afterfirePopEffects = false
        modelRequested = false
        modelToken = 0L
        // Returns the gate to idle so a later viewport starts with no pending decision.
        gate.idle()
        scenePending = false
        modelShown = false
    }

    // Calling it again does nothing. stop runs before closed is set because it goes through
    // checkOpen.
    override fun close() {
        if (closed) return
        stop()
        closed = true
    }

    // Slot indices of the create snapshot and the limits used to validate native scenes.
    companion object {
        const val CREATED_BANG_TICK = 0
        const val CREATED_POP_EFFECTS = 1
        /**
         * Two slots, one for the bang tick and one for the pop-effects flag.
         */
        const val CREATED_FIELDS = CREATED_POP_EFFECTS + 1
        private const val CREATED_UNSET = Long.MIN_VALUE
        const val MAX_SCENE_ITEMS = 512L
        const val MAX_SCENE_SEGMENTS = 32_768L
        const val MAX_POSE_INSTANCES = 16_384L
        const val MAX_MODEL_NODES = 65_536
        const val MAX_MODEL_ITEMS = 8_192
        const val MAX_MODEL_TEXTURES = 256
        const val MAX_MODEL_DRAWS = 65_536
        const val MAX_MODEL_INSTANCES = 65_536
        const val MAX_MODEL_OUTLETS = 64

        /**
         * Adapts JniAdvancedGateway to ViewportGateway. Each method forwards its arguments to the
         * matching native call, and setFrame unpacks the layout's width, height, top and bottom.
         */
        fun nativeGateway(advanced: JniAdvancedGateway): ViewportGateway =
            object : ViewportGateway {
                override fun create(
                    session: Long,
                    paused: Boolean,
                    reducedMotion: Boolean,
                    created: LongArray
                ): Long = advanced.createViewport(session, paused, reducedMotion, created)

                override fun setReducedMotion(
                    viewport: Long,
                    enabled: Boolean
                ) {
                    advanced.setReducedMotion(viewport, enabled)
                }

                override fun destroy(viewport: Long) {
                    advanced.destroyViewport(viewport)
                }

                override fun setFrame(
                    viewport: Long,
                    layout: StageLayout
                ): NativeCanvasSize? = advanced.setViewportFrame(viewport, layout.width, layout.height, layout.top, layout.bottom)

                override fun setSlowView(
                    viewport: Long,
                    enabled: Boolean
                ) {
                    advanced.setSlowView(viewport, enabled)
                }

                override fun step(
                    viewport: Long,
                    session: Long,
                    dt: Double,
                    paused: Boolean,
                    hidden: Boolean
                ): NativeViewportFrame? = advanced.stepViewport(viewport, session, dt, paused, hidden)

                override fun popTransition(
                    viewport: Long,
                    session: Long,
                    paused: Boolean
                ): Boolean = advanced.popTransition(viewport, session, paused)

                override fun scene(viewport: Long): NativeViewportScene? = advanced.scene(viewport)

                override fun mesh(
                    viewport: Long,
                    index: Int
                ): NativeViewportMesh? = advanced.mesh(viewport, index)

                override fun material(
                    viewport: Long,
                    index: Int
                ): NativeViewportMaterial? = advanced.material(viewport, index)

                override fun draw(
                    viewport: Long,
                    index: Int
                ): NativeViewportDraw? = advanced.draw(viewport, index)

                override fun light(
                    viewport: Long,
                    index: Int
                ): NativeViewportLight? = advanced.light(viewport, index)

                override fun pose(
                    viewport: Long,
                    into: NativeViewportPose
                ): Boolean = advanced.pose(viewport, into)

                override fun camera(viewport: Long): NativeViewportCamera? = advanced.camera(viewport)

                override fun viewCreate(): NativeView = advanced.viewCreate()

                override fun viewForNewAssembly(view: NativeView): NativeView = advanced.viewForNewAssembly(view)

                override fun turn(
                    viewport: Long,
                    dx: Double,
                    dy: Double
                ) {
                    advanced.turnViewport(viewport, dx, dy)
                }

                override fun zoom(
                    viewport: Long,
                    factor: Double
                ) {
                    advanced.zoomViewport(viewport, factor)
                }

                override fun showPreset(
                    viewport: Long,
                    preset: Int
                ) {
                    advanced.showPreset(viewport, preset)
                }

                override fun setView(
                    viewport: Long,
                    view: NativeView
                ) {
                    advanced.setView(viewport, view)
                }

                override fun view(viewport: Long): NativeView? = advanced.view(viewport)

                override fun matchingPreset(viewport: Long): Int? = advanced.matchingPreset(viewport)

                override fun pointer(
                    viewport: Long,
                    phase: Int,
                    id: Long,
                    x: Double,
                    y: Double
                ): Int = advanced.pointer(viewport, phase, id, x, y)
            }
    }
}
