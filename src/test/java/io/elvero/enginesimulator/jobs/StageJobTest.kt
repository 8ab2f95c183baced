package io.elvero.enginesimulator.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.google.android.filament.Renderer
import io.elvero.enginesimulator.CockpitDriver
import kotlin.jvm.internal.CallableReference
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StageJobTest {
    @Test
    fun theModelTurnsZoomsTakesViewsAndIsInspectedCutAwayAndSlowed() {
        val d = CockpitDriver()
        val stage = d.app.stage!!
        // The camera of the last frame the stage handed to the renderer: eye, then target.
        val renderer = (stage.onFrame as CallableReference).boundReceiver
        val output = renderer.javaClass.getDeclaredField("renderer").apply { isAccessible = true }.get(renderer) as Renderer
        fun camera() = output.rendered!!.camera!!.lookAt.copyOf()
        fun distance(c: DoubleArray) = sqrt((0..2).sumOf { (c[it] - c[it + 3]) * (c[it] - c[it + 3]) })
        fun on(key: String) = d.find(key)!!.config[SemanticsProperties.ToggleableState] == ToggleableState.On
        assertEquals(0, stage.matchingPreset())
        val start = camera()

        // A finger drags across the model: it turns, off the three-quarter preset.
        d.drag("stageSurface", d.at("stageSurface", 0.9f, 0.5f))
        val turned = camera()
        assertNotEquals(start[0], turned[0], 1e-3)
        assertNull(stage.matchingPreset())

        // Two fingers spread apart: the camera comes closer.
        val a = d.press("stageSurface", 0.4f, 0.4f)
        val b = d.press("stageSurface", 0.6f, 0.6f)
        d.move(b, d.at("stageSurface", 0.85f, 0.85f))
        d.release(b)
        d.release(a)
        assertTrue(distance(camera()) < distance(turned) - 0.1)

        // Views opens the preset chips; Front shows the model from the front and is then the selected chip.
        d.tap("Change view")
        d.tap("Front")
        assertEquals(1, stage.matchingPreset())
        assertFalse(d.has("Top"))
        d.tap("Change view")
        assertTrue(d.find("Front")!!.config[SemanticsProperties.Selected])
        d.tap("Change view")

        // The engine's model shows in cutaway; its tool closes the model, and the native core follows.
        assertTrue(stage.modelShown)
        assertTrue(on("Cutaway view") && d.modelStatus().cutaway)
        d.tap("Cutaway view")
        assertFalse(on("Cutaway view"))
        assertFalse(d.modelStatus().cutaway)

        // Inspection: the stage takes the screen under its pane title, the dials go; slow view is
        // named in the title; closing brings the cockpit back.
        d.tap("Inspect engine")
        assertEquals("Inspect", d.find("stage")!!.config[SemanticsProperties.PaneTitle])
        assertFalse(d.has("Gear P"))
        d.tap("Slow motion")
        assertTrue(on("Slow motion"))
        assertTrue(stage.slowView)
        assertTrue(d.has("Inline-4 Turbo · 0 rpm · Slow motion"))
        d.tap("Close")
        assertFalse(d.app.inspecting)
        assertTrue(d.has("Gear P"))
    }
}
