package io.elvero.enginesimulator

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    @Test
    fun theAppStartsIntoTheCockpitAndTheStageBoots() {
        // The frame driver asks for a frame on every frame; an unpaused Robolectric Choreographer
        // advances the clock with each one, so idling would never end.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        fun nodes() = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
        fun tags() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }.toSet()

        // The last run is restored from DataStore on IO threads, so real time passes beside the
        // virtual clock until the stage has booted and its cover is gone.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        } while ("stageBootCover" in tags() && System.currentTimeMillis() < deadline)

        val tags = tags()
        assertFalse(tags.toString(), "stageBootCover" in tags)
        // The dash, the controls, the settings strip and the 3D stage are on screen.
        assertTrue(tags.toString(), tags.containsAll(listOf("cluster", "controls", "settingsButton", "stageSurface")))
    }
}
