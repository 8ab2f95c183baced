package io.elvero.enginesimulator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.NativeViewportRuntime
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.core.NativeModelStatus
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

/**
 * Drives MainActivity like a user, from a Robolectric test with native graphics: the activity goes
 * through its real lifecycle on a phone-sized screen, simulated time runs a frame at a time, nodes
 * are found in every window (activity, dialogs, sheets) by test tag, content description or text,
 * fingers touch them with real touch events through the window's root view (so the cockpit's own
 * touch routing sees them), and keys go to the focused window. [features] are declared and
 * [before] runs before the activity starts (e.g. to store what a previous run left).
 */
class CockpitDriver(features: List<String> = emptyList(), before: () -> Unit = {}) {
    /** The activity's lifecycle, e.g. `controller.pause().stop()` to send the app to the background. */
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val app: AndroidAppModel

    /** A finger on the screen, at [at] in its window. */
    inner class Finger(val root: View, var at: Offset) {
        val id: Int = (fingers.maxOfOrNull { f: Finger -> f.id } ?: -1) + 1
    }

    private val fingers = mutableListOf<Finger>()
    private var fingerDownTime = 0L
    private var focused: View? = null

    init {
        // The frame driver asks for a frame on every frame: paused, the Choreographer runs one
        // frame each time the clock passes one.
        ShadowChoreographer.setPaused(true)
        // A phone's screen: the cockpit is laid out for it, and Robolectric's default is smaller.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port-xhdpi")
        val context = RuntimeEnvironment.getApplication()
        features.forEach { shadowOf(context.packageManager).setSystemFeature(it, true) }
        before()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        app = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(activity) as AndroidAppModel
        // The last run is restored from DataStore on IO threads until the stage boots and its cover goes.
        check(waitUntil { app.stageBooted && nodes().none { tag(it) == "stageBootCover" } }) { "the stage did not boot" }
    }

    /**
     * Runs [ms] of simulated time, a 16 ms frame at a time. As on a device, the top window has the
     * focus and every window is laid out each frame; Robolectric does neither by itself.
     * The cockpit publishes rpm and speed at most every 50 ms of real time (CockpitModel.refresh),
     * which simulated frames outrun: a wait of 100 ms or more lets that much real time pass before
     * its last frame, so the display shows where the wait ends.
     */
    fun step(ms: Long = 16) = ((ms + 15) / 16).toInt().let { frames ->
        repeat(frames) { if (ms >= 100 && it == frames - 1) Thread.sleep(50); frame() }
    }

    private fun frame() {
        val top = windows().last()
        // A new window has its ViewRootImpl once it is attached, after its first traversal.
        if (top !== focused && top.viewRootImpl != null) {
            focused?.viewRootImpl?.windowFocusChanged(false)
            top.viewRootImpl.windowFocusChanged(true)
            focused = top
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        shadowOf(Looper.getMainLooper()).idle()
        windows().forEach { w -> composeRoots(w).forEach { it.measureAndLayoutForTest() } }
    }

    /** Steps frames while real time passes (DataStore works on IO threads) until [done]; false at the timeout. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
            Thread.sleep(5)
        }
        return true
    }

    /** Root views of every window, bottom first: the activity, then dialogs and sheets. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node (unmerged) with its window's root view, top window first. */
    private fun rooted(): List<Pair<View, SemanticsNode>> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return windows().reversed().flatMap { w -> composeRoots(w).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }.map { w to it } }
    }

    fun nodes(): List<SemanticsNode> = rooted().map { it.second }

    fun tag(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag)
    fun description(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString()
    fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun located(key: String): Pair<View, SemanticsNode>? = rooted().filter { !it.second.boundsInWindow.isEmpty }.let { all ->
        all.firstOrNull { tag(it.second) == key } ?: all.firstOrNull { description(it.second) == key }
            ?: all.firstOrNull { text(it.second) == key }
    }

    /** The node on screen with this test tag, else this content description, else this text; top window first. */
    fun find(key: String): SemanticsNode? = located(key)?.second

    fun has(key: String) = find(key) != null

    /** The texts and content descriptions of every node on screen, for assertions on what the user reads. */
    fun screenText(): String = rooted().filter { !it.second.boundsInWindow.isEmpty }
        .flatMap { (_, n) -> listOf(text(n), description(n)) }.filter { it.isNotEmpty() }.joinToString("\n")

    private fun located(key: String, at: Offset): Pair<View, Offset> {
        val (root, n) = located(key) ?: error("no node '$key' on screen")
        val b = n.boundsInWindow
        return root to Offset(b.left + b.width * at.x, b.top + b.height * at.y)
    }

    /** A point of the node on screen, in its window: [fx] and [fy] are fractions of its width and height. */
    fun at(key: String, fx: Float = 0.5f, fy: Float = 0.5f): Offset = located(key, Offset(fx, fy)).second

    /** Sends [finger]'s event with every finger down in its window, as a touch screen reports them. */
    private fun touch(finger: Finger, action: Int) {
        val down = fingers.filter { it.root === finger.root }
        val index = down.indexOf(finger)
        val masked = when {
            action == MotionEvent.ACTION_MOVE -> action
            down.size == 1 -> action
            action == MotionEvent.ACTION_DOWN -> MotionEvent.ACTION_POINTER_DOWN
            else -> MotionEvent.ACTION_POINTER_UP
        } or (if (action == MotionEvent.ACTION_MOVE) 0 else index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val event = MotionEvent.obtain(
            fingerDownTime, SystemClock.uptimeMillis(), masked, down.size,
            down.map { MotionEvent.PointerProperties().apply { id = it.id; toolType = MotionEvent.TOOL_TYPE_FINGER } }.toTypedArray(),
            down.map { MotionEvent.PointerCoords().apply { x = it.at.x; y = it.at.y; pressure = 1f; size = 1f } }.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        finger.root.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Puts a finger down on the node, at [fx], [fy] of its size (its centre by default); it stays until [release]. */
    fun press(key: String, fx: Float = 0.5f, fy: Float = 0.5f): Finger {
        val (root, point) = located(key, Offset(fx, fy))
        if (fingers.isEmpty()) fingerDownTime = SystemClock.uptimeMillis()
        return Finger(root, point).also { fingers += it; touch(it, MotionEvent.ACTION_DOWN) }
    }

    /** Slides the finger to [to] (a point in its window, see [at]) in eight moves over about 130 ms. */
    fun move(finger: Finger, to: Offset) {
        val from = finger.at
        for (i in 1..8) {
            step()
            finger.at = from + (to - from) * (i / 8f)
            touch(finger, MotionEvent.ACTION_MOVE)
        }
    }

    fun release(finger: Finger) {
        touch(finger, MotionEvent.ACTION_UP)
        fingers -= finger
        step(100)
    }

    /** Presses and releases a finger at the node's centre. */
    fun tap(key: String) {
        val finger = press(key)
        step(50)
        release(finger)
        step(400)
    }

    /** A finger lands mid-pedal and slides to its top: the pedal is held fully down until [release]. */
    fun pedalDown(key: String): Finger = press(key).also { move(it, at(key, 0.5f, 0f)) }

    /** Holds a pedal fully down for [ms]. */
    fun hold(key: String, ms: Long = 1000) = pedalDown(key).let { step(ms); release(it) }

    /** Drags the node from its centre to [to] (see [at]) and lifts the finger there. */
    fun drag(key: String, to: Offset) = press(key).let { move(it, to); release(it) }

    /** Scrolls [list] (a sheet's scrolling column) down with finger drags until [key] shows whole. */
    fun scrollTo(key: String, list: String = "sheetScroll") {
        repeat(12) {
            find(key)?.let { if (it.boundsInWindow.height >= it.size.height - 1) return }
            press(list, 0.5f, 0.8f).let { move(it, at(list, 0.5f, 0.4f)); release(it) }
            step(500)
        }
        error("'$key' not found in '$list'")
    }

    private fun keyCode(name: String) = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        .also { require(it != KeyEvent.KEYCODE_UNKNOWN) { "no key $name" } }

    /**
     * Sends a key (a KeyEvent.KEYCODE_* name without its prefix: W, COMMA, DPAD_UP...) to the
     * focused window, the top one; the activity's decor hands it to MainActivity.dispatchKeyEvent.
     */
    fun keyDown(name: String) = keyEvent(KeyEvent.ACTION_DOWN, name)

    fun keyUp(name: String) = keyEvent(KeyEvent.ACTION_UP, name)

    private fun keyEvent(action: Int, name: String): Boolean {
        val top = windows().last()
        // A key takes a device out of touch mode, and the window's first focusable view gets the
        // focus; the driver hands keys to the root view, past that step, so it gives the focus.
        if (top.findFocus() == null) composeRoots(top).firstOrNull()?.view?.requestFocus()?.also { step() }
        return top.dispatchKeyEvent(KeyEvent(action, keyCode(name)))
    }

    /**
     * Binds a keyboard command (THROTTLE, CLUTCH, GEAR_UP...) to a key as a user does: settings,
     * the keyboard dialog, the command's row, the key; then both close.
     */
    fun bindKey(command: String, key: String) {
        tap("settingsButton")
        tap("keyboardSettingsButton")
        tap("keyboardBinding-$command")
        key(key)
        // The binding is stored in DataStore, on an IO thread, before the capture closes.
        check(waitUntil { app.keyboardSettings.capturing == null }) { "$key was not taken for $command" }
        closeKeyboardSettings()
    }

    /** Closes the keyboard dialog and the settings sheet under it, back to the cockpit. */
    fun closeKeyboardSettings() {
        tap("keyboardDone")
        tap("sheetDone")
        waitUntil { windows().size == 1 }
    }

    /** Presses a key for [ms] and lets it go. */
    fun key(name: String, ms: Long = 100) {
        keyDown(name)
        step(ms)
        keyUp(name)
        step(100)
    }

    /** The native viewport's model status, as the stage's native core reports it. */
    fun modelStatus(): NativeModelStatus {
        val viewport = NativeViewportRuntime::class.java.getDeclaredField("viewport").apply { isAccessible = true }
        return JniAdvancedGateway().modelStatus(viewport.getLong(app.stage))!!
    }

    /** One line of the model's state: engine, ignition, rpm, gear, speed, drive mode and what covers the cockpit. */
    fun state(): String {
        val d = app.cockpit.display
        val engine = app.catalog.engines.getOrNull(d.engine)?.key ?: d.engine.toString()
        val open = listOfNotNull(
            "config:${app.configurationTab}".takeIf { app.configurationOpen },
            "reward:${app.rewardDialogPhase}".takeIf { app.rewardDialogVisible },
            "setups".takeIf { app.setupOpen }, "studio".takeIf { app.studioOpen }, "inspect".takeIf { app.inspecting },
            app.keyboardSettings.capturing?.let { "keyCapture:$it" },
        )
        val gear = CockpitPresentation.gearReadout(d.labelGear, d.labelDriveNumber)
        return "engine=$engine running=${d.running} rpm=${d.rpm.roundToInt()} gear=$gear " +
            "speed=${d.speedKph?.roundToInt() ?: "-"} mode=${app.driveMode} windows=${windows().size} open=$open"
    }

    /** Draws the activity's window, then every dialog or sheet on top of it, into a PNG. */
    fun screenshot(file: File) {
        val base = activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in windows()) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
