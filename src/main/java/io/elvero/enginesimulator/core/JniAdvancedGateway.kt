/*
 * Wraps the escore_jni native library so Kotlin code can drive haptic tracking, engine audio, a 3D
 * viewport and model asset loading through opaque Long handles. Nearly every public method first
 * calls requireAdvanced, which requires the Android main thread and a linked G/H API, and then
 * forwards to one private external function. Results that are structures are written by native
 * code into a newly allocated holder object, which is returned only when the native call reports
 * success and is null otherwise. Tracker, audio, viewport and asset handles are freed through
 * their matching destroy or release method, and audio release finishes asynchronously on the main
 * looper.
 */
package io.elvero.enginesimulator.core

import android.os.Handler
import android.os.Looper

/**
 * JNI bridge to the escore G/H C API.
 */
class JniAdvancedGateway {
    /**
     * Companion initialization runs the library load once, before any instance method can reach
     * the native functions declared below.
     */
    companion object {
        /**
         * Number of Long slots that nativeViewportModelStatus fills; modelStatus allocates exactly
         * this many, and modelStatusInto rejects smaller buffers.
         */
        const val MODEL_STATUS_LONGS: Int = 9
        /**
         * Upper bound on each mesh count reported by native code, checked before the counts become
         * array sizes; it is far below Int.MAX_VALUE, so the later toInt conversions cannot
         * overflow.
         */
        private const val MAX_MESH_ITEMS = 16_000_000L

        init {
            // If the library cannot be loaded, this throws UnsatisfiedLinkError, so no method of
            // the class can be used without it.
            System.loadLibrary("escore_jni")
        }
    }

    /**
     * Neither availability query calls requireAdvanced, so both work without the main-thread check
     * that guards the other methods.
     */
    fun available(): Boolean = nativeAdvancedAvailable()
    fun audioOutputAvailable(): Boolean = nativeAudioOutputAvailable()

    fun audioIoBusy(): Boolean {
        requireAdvanced()
        return nativeAudioIoBusy()
    }

    /**
     * Guard shared by nearly all public methods: it throws IllegalStateException off the main
     * thread or when the G/H API is not linked. The thread check comes first, so a background call
     * fails on threading even when the API is also missing.
     */
    private fun requireAdvanced() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "escore G/H requires Android main thread" }
        check(available()) { "escore G/H C API is not linked" }
    }

    /**
     * Returns a native tracker handle tied to session; that handle is what stepHaptics and
     * destroyHapticTracker take as tracker.
     */
    fun createHapticTracker(session: Long): Long {
        requireAdvanced()
        return nativeHapticCreate(session)
    }

    /**
     * nowMs and the returned Int pass through unchanged; this layer gives the result no meaning of
     * its own.
     */
    fun stepHaptics(tracker: Long, session: Long, nowMs: Double, enabled: Boolean): Int {
        requireAdvanced()
        return nativeHapticStep(tracker, session, nowMs, enabled)
    }

    fun destroyHapticTracker(tracker: Long) {
        requireAdvanced()
        nativeHapticDestroy(tracker)
    }

    /**
     * Unlike openAudioOutput, the caller supplies the sample rate here, and no output-linkage
     * check is made.
     */
    fun createAudio(
        session: Long,
        sampleRate: Double,
        bankSeed: Int,
        processorSeed: Int,
        silencedAtMount: Boolean,
    ): Long {
        requireAdvanced()
        return nativeAudioCreate(session, sampleRate, bankSeed, processorSeed, silencedAtMount)
    }

    /**
     * Checks run in order: thread, G/H linkage, then audio output linkage; each failure throws
     * IllegalStateException. No sample rate is passed in.
     */
    fun openAudioOutput(
        session: Long,
        bankSeed: Int,
        processorSeed: Int,
        silencedAtMount: Boolean,
    ): Long {
        requireAdvanced()
        check(audioOutputAvailable()) { "Oboe output is not linked" }
        return nativeAudioOpenOutput(session, bankSeed, processorSeed, silencedAtMount)
    }

    fun audioNeedsRestart(audio: Long): Boolean {
        requireAdvanced()
        return nativeAudioNeedsRestart(audio)
    }
    fun audioRenderedFrames(audio: Long): Long {
        requireAdvanced()
        return nativeAudioRenderedFrames(audio)
    }
    fun audioOutputSampleRate(audio: Long): Double {
        requireAdvanced()
        return nativeAudioOutputSampleRate(audio)
    }
    fun sessionAudioSupportsRate(session: Long, sampleRate: Double): Boolean {
        requireAdvanced()
        return nativeSessionAudioSupportsRate(session, sampleRate)
    }

    fun audioRateMismatch(audio: Long, session: Long): Boolean {
        requireAdvanced()
        return nativeAudioRateMismatch(audio, session)
    }

    /**
     * Publishes the playback flags plus a wall-clock time in milliseconds; setAudioImmediate sends
     * the same flags without a timestamp. Both return the native Boolean unchanged.
     */
    fun publishAudio(audio: Long, session: Long, muted: Boolean, paused: Boolean, hidden: Boolean, wallMs: Double): Boolean {
        requireAdvanced()
        return nativeAudioPublish(audio, session, muted, paused, hidden, wallMs)
    }

    fun setAudioImmediate(audio: Long, session: Long, muted: Boolean, paused: Boolean, hidden: Boolean): Boolean {
        requireAdvanced()
        return nativeAudioImmediate(audio, session, muted, paused, hidden)
    }

    fun cancelPendingBangs(audio: Long): Boolean {
        requireAdvanced()
        return nativeAudioCancel(audio)
    }

    fun collectAudio(audio: Long): Boolean {
        requireAdvanced()
        return nativeAudioCollect(audio)
    }

    /**
     * Starts the native release of [audio]. The native completion callback only
     * posts to the main looper; the final release then runs on the main thread.
     */
    fun destroyAudio(audio: Long) {
        requireAdvanced()
        // The second lambda repeats requireAdvanced, so the deferred finish step is checked again
        // when it later runs on the main thread; it captures audio so the same handle reaches
        // nativeAudioFinishDestroy.
        nativeAudioDestroy(audio, audioDisposalCallback(
            { audioDisposalHandler.post(it) },
            { requireAdvanced(); nativeAudioFinishDestroy(audio) },
        ))
    }

    /**
     * Created on the first destroyAudio and bound to the main looper; lazy's default synchronized
     * mode means concurrent first access still creates only one Handler.
     */
    private val audioDisposalHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * created is a caller-owned array handed to native code as is; the returned Long is the
     * viewport handle that every viewport method below takes.
     */
    fun createViewport(session: Long, paused: Boolean, reducedMotion: Boolean, created: LongArray): Long {
        requireAdvanced()
        return nativeViewportCreate(session, paused, reducedMotion, created)
    }

    fun destroyViewport(viewport: Long) {
        requireAdvanced()
        nativeViewportDestroy(viewport)
    }

    fun setReducedMotion(viewport: Long, reduced: Boolean) {
        requireAdvanced()
        nativeViewportSetReducedMotion(viewport, reduced)
    }

    /**
     * A new NativeCanvasSize is allocated on each call, so a returned size is never shared with
     * earlier calls; a false native result yields null.
     */
    fun setViewportFrame(
        viewport: Long,
        width: Double,
        height: Double,
        top: Double,
        bottom: Double,
    ): NativeCanvasSize? {
        requireAdvanced()
        val size = NativeCanvasSize()
        return if (nativeViewportSetFrame(viewport, width, height, top, bottom, size)) size else null
    }

    /**
     * Same allocate-then-fill pattern as setViewportFrame: each step returns a fresh
     * NativeViewportFrame or null.
     */
    fun stepViewport(
        viewport: Long,
        session: Long,
        dt: Double,
        paused: Boolean,
        hidden: Boolean,
    ): NativeViewportFrame? {
        requireAdvanced()
        val frame = NativeViewportFrame()
        return if (nativeViewportStep(viewport, session, dt, paused, hidden, frame)) frame else null
    }

    fun popTransition(viewport: Long, session: Long, paused: Boolean): Boolean {
        requireAdvanced()
        return nativeViewportPopTransition(viewport, session, paused)
    }

    fun scene(viewport: Long): NativeViewportScene? {
        requireAdvanced()
        val scene = NativeViewportScene()
        return if (nativeViewportScene(viewport, scene)) scene else null
    }

    /**
     * Two native calls: the first reports counts, which are used to construct the
     * NativeViewportMesh, and the second fills it. Null means either call reported failure, while
     * out-of-range counts throw IllegalArgumentException instead.
     */
    fun mesh(viewport: Long, index: Int): NativeViewportMesh? {
        requireAdvanced()
        val info = NativeViewportMeshInfo()
        if (!nativeViewportMeshInfo(viewport, index, info)) return null
        // Vertex float and index counts must each lie in 0..16,000,000, and the next check ties
        // floats to vertices: vertexCount 1,000 passes only with vertexFloatCount 8,000, so
        // vertexCount can be at most 2,000,000.
        require(info.vertexFloatCount in 0..MAX_MESH_ITEMS && info.indexCount in 0..MAX_MESH_ITEMS)
        // Each vertex is 8 floats.
        require(info.vertexCount >= 0 && info.vertexFloatCount == info.vertexCount * 8L)
        // Segment count gets the same bound, so all three counts are checked before any conversion
        // to Int.
        require(info.segmentCount in 0..MAX_MESH_ITEMS)
        val mesh = NativeViewportMesh(
            info.vertexFloatCount.toInt(),
            info.indexCount.toInt(),
            info.segmentCount.toInt(),
        )
        // takeIf drops the allocated mesh when the fill call returns false.
        return mesh.takeIf { nativeViewportMesh(viewport, index, it) }
    }

    /**
     * The caller's array is passed through without a length check, which lets one buffer be reused
     * across calls.
     */
    fun meshDeform(viewport: Long, index: Int, out: FloatArray): Boolean {
        requireAdvanced()
        return nativeViewportMeshDeform(viewport, index, out)
    }

    /**
     * material, draw, light, camera and bounds all allocate a fresh holder and return it only on a
     * true native result.
     */
    fun material(viewport: Long, index: Int): NativeViewportMaterial? {
        requireAdvanced()
        return NativeViewportMaterial().takeIf { nativeViewportMaterial(viewport, index, it) }
    }

    fun draw(viewport: Long, index: Int): NativeViewportDraw? {
        requireAdvanced()
        return NativeViewportDraw().takeIf { nativeViewportDraw(viewport, index, it) }
    }

    fun light(viewport: Long, index: Int): NativeViewportLight? {
        requireAdvanced()
        return NativeViewportLight().takeIf { nativeViewportLight(viewport, index, it) }
    }

    /**
     * Unlike the allocating getters, pose fills a caller-owned holder and reports success as a
     * Boolean, so one NativeViewportPose can be reused.
     */
    fun pose(viewport: Long, into: NativeViewportPose): Boolean {
        requireAdvanced()
        return nativeViewportPose(viewport, into)
    }

    fun camera(viewport: Long): NativeViewportCamera? {
        requireAdvanced()
        return NativeViewportCamera().takeIf { nativeViewportCamera(viewport, it) }
    }

    fun bounds(viewport: Long): NativeViewportBounds? {
        requireAdvanced()
        return NativeViewportBounds().takeIf { nativeViewportBounds(viewport, it) }
    }

    fun framingRevision(viewport: Long): Long {
        requireAdvanced()
        return nativeViewportFramingRevision(viewport)
    }

    /**
     * Fills a new NativeView by passing a function reference to the native call.
     */
    fun viewCreate(): NativeView {
        requireAdvanced()
        return NativeView().also(::nativeViewCreate)
    }

    /**
     * Only the six numeric fields of view reach native code, so the input object is left untouched
     * and the result is a separate NativeView.
     */
    fun viewForNewAssembly(view: NativeView): NativeView {
        requireAdvanced()
        return NativeView().also {
            nativeViewForNewAssembly(view.theta, view.phi, view.radius, view.panX, view.panY, view.panZ, it)
        }
    }

    fun turnViewport(viewport: Long, dx: Double, dy: Double) {
        requireAdvanced()
        nativeViewportTurn(viewport, dx, dy)
    }

    fun zoomViewport(viewport: Long, factor: Double) { requireAdvanced(); nativeViewportZoom(viewport, factor) }
    fun showPreset(viewport: Long, preset: Int) { requireAdvanced(); nativeViewportShowPreset(viewport, preset) }
    fun setView(viewport: Long, view: NativeView) {
        requireAdvanced(); nativeViewportSetView(viewport, view.theta, view.phi, view.radius, view.panX, view.panY, view.panZ)
    }
    /**
     * view follows the allocate-and-return-on-success pattern, while matchingPreset turns any
     * negative native result into null, so 0 stays a valid preset.
     */
    fun view(viewport: Long): NativeView? { requireAdvanced(); return NativeView().takeIf { nativeViewportView(viewport, it) } }
    fun matchingPreset(viewport: Long): Int? { requireAdvanced(); return nativeViewportMatchingPreset(viewport).takeIf { it >= 0 } }

    /**
     * phase, id and the returned Int pass through unchanged.
     */
    fun pointer(viewport: Long, phase: Int, id: Long, x: Double, y: Double): Int {
        requireAdvanced()
        return nativeViewportPointer(viewport, phase, id, x, y)
    }
    fun setSlowView(viewport: Long, slow: Boolean) { requireAdvanced(); nativeViewportSetSlowView(viewport, slow) }

    /**
     * This method and modelPackageFile check only linkage, not the thread, unlike the viewport
     * model methods; failureOut is a caller array passed straight to native code.
     */
    fun loadModelAsset(engine: Int, index: ByteArray, compressed: ByteArray, raw: ByteArray, failureOut: IntArray): Long {
        check(available()) { "escore G/H C API is not linked" }
        return nativeModelAssetLoad(engine, index, compressed, raw, failureOut)
    }
    /**
     * A 0 handle is skipped, and no guard runs, so releasing needs neither the main thread nor an
     * availability check.
     */
    fun releaseModelAsset(asset: Long) { if (asset != 0L) nativeModelAssetRelease(asset) }

    /**
     * Native code receives a two-slot array as lengthsOut; the returned Pair holds the native
     * String together with that same array, and a null String yields null.
     */
    fun modelPackageFile(engine: Int, index: ByteArray): Pair<String, LongArray>? {
        check(available()) { "escore G/H C API is not linked" }
        val bounds = LongArray(2)
        return nativeModelPackageFile(engine, index, bounds)?.let { it to bounds }
    }

    /**
     * requestModel returns a Long token; attachModel and failModel each take a token along with
     * the viewport, and attachModel returns the native Int unchanged.
     */
    fun requestModel(viewport: Long): Long { requireAdvanced(); return nativeViewportModelRequest(viewport) }
    fun attachModel(viewport: Long, token: Long, asset: Long): Int {
        requireAdvanced(); return nativeViewportModelAttach(viewport, token, asset)
    }
    fun failModel(viewport: Long, token: Long, failure: Int) { requireAdvanced(); nativeViewportModelFail(viewport, token, failure) }
    /**
     * Allocates a MODEL_STATUS_LONGS array on each call and builds a NativeModelStatus from it
     * only when the native fill succeeds.
     */
    fun modelStatus(viewport: Long): NativeModelStatus? {
        requireAdvanced()
        val longs = LongArray(MODEL_STATUS_LONGS)
        return longs.takeIf { nativeViewportModelStatus(viewport, it) }?.let { NativeModelStatus.of(it) }
    }
    /**
     * Allocation-free variant: out may be longer than MODEL_STATUS_LONGS, but a shorter array
     * throws IllegalArgumentException before native code sees it.
     */
    fun modelStatusInto(viewport: Long, out: LongArray): Boolean {
        requireAdvanced()
        require(out.size >= MODEL_STATUS_LONGS)
        return nativeViewportModelStatus(viewport, out)
    }
    /**
     * Exposes the same main-thread and linkage guard, so callers can run the check before doing
     * model work.
     */
    fun requireModelThread() { requireAdvanced() }
    fun setModelCutaway(viewport: Long, on: Boolean) { requireAdvanced(); nativeViewportSetModelCutaway(viewport, on) }
    fun setStudioTheme(viewport: Long, theme: Int) { requireAdvanced(); nativeViewportSetStudioTheme(viewport, theme) }

    /**
     * A null array from native code is returned as null.
     */
    fun cuePcm(kind: Int, sampleRate: Double, bankSeed: Int): FloatArray? {
        requireAdvanced()
        return nativeCuePcm(kind, sampleRate, bankSeed)
    }

    /**
     * Each external function must match a symbol exported by escore_jni under JNI naming rules; a
     * missing symbol throws UnsatisfiedLinkError on its first call, not when the library loads.
     */
    private external fun nativeAdvancedAvailable(): Boolean
    private external fun nativeAudioOutputAvailable(): Boolean
    private external fun nativeAudioIoBusy(): Boolean
    private external fun nativeHapticCreate(session: Long): Long
    private external fun nativeHapticStep(tracker: Long, session: Long, nowMs: Double, enabled: Boolean): Int
    private external fun nativeHapticDestroy(tracker: Long)
    private external fun nativeAudioCreate(session: Long, sampleRate: Double, bankSeed: Int, processorSeed: Int, silencedAtMount: Boolean): Long
    private external fun nativeAudioOpenOutput(session: Long, bankSeed: Int, processorSeed: Int, silencedAtMount: Boolean): Long
    private external fun nativeAudioNeedsRestart(audio: Long): Boolean
    private external fun nativeAudioRenderedFrames(audio: Long): Long
    private external fun nativeAudioOutputSampleRate(audio: Long): Double
    private external fun nativeSessionAudioSupportsRate(session: Long, sampleRate: Double): Boolean
    private external fun nativeAudioRateMismatch(audio: Long, session: Long): Boolean
    private external fun nativeAudioPublish(audio: Long, session: Long, muted: Boolean, paused: Boolean, hidden: Boolean, wallMs: Double): Boolean
    private external fun nativeAudioImmediate(audio: Long, session: Long, muted: Boolean, paused: Boolean, hidden: Boolean): Boolean
    private external fun nativeAudioCancel(audio: Long): Boolean
    private external fun nativeAudioCollect(audio: Long): Boolean
    /**
     * completion is the Runnable built in destroyAudio.
     */
    private external fun nativeAudioDestroy(audio: Long, completion: Runnable)
    private external fun nativeAudioFinishDestroy(audio: Long)
    private external fun nativeViewportCreate(session: Long, paused: Boolean, reducedMotion: Boolean, created: LongArray): Long
    private external fun nativeViewportDestroy(viewport: Long)
    private external fun nativeViewportSetReducedMotion(viewport: Long, reduced: Boolean)
    /**
     * The out parameters here and below are JVM objects that native code fills in place.
     */
    private external fun nativeViewportSetFrame(viewport: Long, width: Double, height: Double, top: Double, bottom: Double, out: NativeCanvasSize): Boolean
    private external fun nativeViewportStep(viewport: Long, session: Long, dt: Double, paused: Boolean, hidden: Boolean, out: NativeViewportFrame): Boolean
    private external fun nativeViewportPopTransition(viewport: Long, session: Long, paused: Boolean): Boolean
    private external fun nativeViewportScene(viewport: Long, out: NativeViewportScene): Boolean
    private external fun nativeViewportMeshInfo(viewport: Long, index: Int, out: NativeViewportMeshInfo): Boolean
    private external fun nativeViewportMesh(viewport: Long, index: Int, out: NativeViewportMesh): Boolean
    private external fun nativeViewportMeshDeform(viewport: Long, index: Int, out: FloatArray): Boolean
    private external fun nativeViewportMaterial(viewport: Long, index: Int, out: NativeViewportMaterial): Boolean
    private external fun nativeViewportDraw(viewport: Long, index: Int, out: NativeViewportDraw): Boolean
    private external fun nativeViewportLight(viewport: Long, index: Int, out: NativeViewportLight): Boolean
    private external fun nativeViewportPose(viewport: Long, out: NativeViewportPose): Boolean
    private external fun nativeViewportCamera(viewport: Long, out: NativeViewportCamera): Boolean
    private external fun nativeViewportBounds(viewport: Long, out: NativeViewportBounds): Boolean
    private external fun nativeViewportFramingRevision(viewport: Long): Long
    private external fun nativeViewCreate(out: NativeView): Boolean
    private external fun nativeViewForNewAssembly(theta: Double, phi: Double, radius: Double, panX: Double, panY: Double, panZ: Double, out: NativeView): Boolean
    private external fun nativeViewportTurn(viewport: Long, dx: Double, dy: Double)
    private external fun nativeViewportZoom(viewport: Long, factor: Double)
    private external fun nativeViewportShowPreset(viewport: Long, preset: Int)
    private external fun nativeViewportSetView(viewport: Long, theta: Double, phi: Double, radius: Double, panX: Double, panY: Double, panZ: Double)
    private external fun nativeViewportView(viewport: Long, out: NativeView): Boolean
    private external fun nativeViewportMatchingPreset(viewport: Long): Int
    private external fun nativeViewportPointer(viewport: Long, phase: Int, id: Long, x: Double, y: Double): Int
    private external fun nativeViewportSetSlowView(viewport: Long, slow: Boolean)
    private external fun nativeModelAssetLoad(engine: Int, index: ByteArray, compressed: ByteArray, raw: ByteArray, failureOut: IntArray): Long
    private external fun nativeModelAssetRelease(asset: Long)
    /**
     * Declares the two-slot array as lengthsOut, which modelPackageFile returns as the second half
     * of its Pair.
     */
    private external fun nativeModelPackageFile(engine: Int, index: ByteArray, lengthsOut: LongArray): String?
    private external fun nativeViewportModelRequest(viewport: Long): Long
    private external fun nativeViewportModelAttach(viewport: Long, token: Long, asset: Long): Int
    private external fun nativeViewportModelFail(viewport: Long, token: Long, failure: Int)
    private external fun nativeViewportModelStatus(viewport: Long, out: LongArray): Boolean
    private external fun nativeViewportSetModelCutaway(viewport: Long, on: Boolean)
    private external fun nativeViewportSetStudioTheme(viewport: Long, theme: Int)
    private external fun nativeCuePcm(kind: Int, sampleRate: Double, bankSeed: Int): FloatArray?
}
