/*
 * Declares the operations the app uses to drive a native viewport. A view is created, then create
 * returns a long handle for a session, and every later call names that handle until destroy. The
 * calls cover layout, pointer input, camera presets, turning and zooming, per-frame stepping, and
 * reads of pose, camera, scene, and indexed meshes, materials, lights and draws. Nullable return
 * types let an implementation report that no result is available.
 */
package io.elvero.enginesimulator.app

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
 * Port for the native viewport: geometry and state calls addressed by viewport handle.
 */
interface ViewportGateway {
    fun viewCreate(): NativeView

    fun viewForNewAssembly(view: NativeView): NativeView

    /**
     * Takes the session, the initial paused and reduced-motion flags, and a caller-supplied array;
     * the returned long is the handle used by all later calls.
     */
    fun create(session: Long, paused: Boolean, reducedMotion: Boolean, created: LongArray): Long

    fun setView(viewport: Long, view: NativeView)

    fun view(viewport: Long): NativeView?

    fun setFrame(viewport: Long, layout: StageLayout): NativeCanvasSize?

    fun pointer(viewport: Long, phase: Int, id: Long, x: Double, y: Double): Int

    fun showPreset(viewport: Long, preset: Int)

    /**
     * Returns a preset number or null, using the same int space that showPreset accepts.
     */
    fun matchingPreset(viewport: Long): Int?

    fun turn(viewport: Long, dx: Double, dy: Double)

    fun zoom(viewport: Long, factor: Double)

    /**
     * Needs both the viewport and the session handle plus the current paused and hidden flags on
     * every call; callers must handle a null frame.
     */
    fun step(viewport: Long, session: Long, dt: Double, paused: Boolean, hidden: Boolean): NativeViewportFrame?

    fun pose(viewport: Long, into: NativeViewportPose): Boolean

    fun camera(viewport: Long): NativeViewportCamera?

    fun scene(viewport: Long): NativeViewportScene?

    fun mesh(viewport: Long, index: Int): NativeViewportMesh?

    fun material(viewport: Long, index: Int): NativeViewportMaterial?

    fun light(viewport: Long, index: Int): NativeViewportLight?

    fun draw(viewport: Long, index: Int): NativeViewportDraw?

    fun destroy(viewport: Long)

    /**
     * Takes the session and paused flag like step, and reports its outcome only as a Boolean.
     */
    fun popTransition(viewport: Long, session: Long, paused: Boolean): Boolean

    fun setReducedMotion(viewport: Long, enabled: Boolean)

    fun setSlowView(viewport: Long, enabled: Boolean)
}
