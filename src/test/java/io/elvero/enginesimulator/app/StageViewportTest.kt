/*
 * Runs the stage viewport under Robolectric with the native core and a Filament surface, using
 * model files whose package is one byte short. The test expects the stage to report a fallback
 * caused by an integrity failure and to draw the block mesh from the scene it built. It also
 * expects the stage to react to turn, zoom and preset input. Reflection reaches the Filament
 * engine and renderer inside FilamentStageRenderer and the native viewport handle in
 * NativeViewportRuntime. Each frame() call renders once and returns the camera's lookAt values.
 */
package io.elvero.enginesimulator.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.core.JniAdvancedGateway
import io.elvero.enginesimulator.core.JniGateway
import java.nio.ByteBuffer
import kotlin.jvm.internal.CallableReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StageViewportTest {
    @Test
    fun aPackageShorterThanItsIndexSaysFallsBackToTheBlockWhichTurnsZoomsAndTakesPresets() {
        val core = JniGateway()
        val session = core.createSession()
        val advanced = JniAdvancedGateway()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The app's model assets, but the engine's package has lost its last byte.
        val files = StageModelFiles { name, limit ->
            val bytes = activity.assets.open("models/$name").use { StageModelLoader.readBounded(it, limit) }!!
            if (name == StageModelLoader.INDEX_FILE) bytes else bytes.copyOf(bytes.size - 1)
        }
        val gateway = JniStageModelGateway(advanced)
        val stage = NativeViewportRuntime(
            session,
            NativeViewportRuntime.nativeGateway(advanced),
            models = StageModelSource(gateway, StageModelLoader(gateway, files, Runnable::run, Runnable::run)),
        )
        activity.setContent { FilamentStageSurface(stage) }
        // Idling runs the composition, which lets FilamentStageSurface bind onScene and onFrame to
        // its renderer.
        shadowOf(Looper.getMainLooper()).idle()
        // The surface bound its renderer to the stage; the scene the stage builds passes through here.
        val bound = stage.onScene!!
        var built: StageScene? = null
        // Wraps the bound handler so the built scene is recorded and still forwarded, and the
        // renderer keeps receiving it.
        stage.onScene = { built = it; bound(it) }
        // onFrame is expected to be a bound method reference whose receiver is the surface's
        // renderer; the cast fails otherwise.
        val renderer = (stage.onFrame as CallableReference).boundReceiver as FilamentStageRenderer
        // Reads a private field of the renderer by name; the cast to T is unchecked, so a wrong
        // type fails only where the value is used.
        fun <T> filament(name: String): T =
            FilamentStageRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(renderer) as T
        val engine = filament<Engine>("engine")
        val output = filament<Renderer>("renderer")
        stage.setLayout(StageLayout(400.0, 300.0, 0.0, 0.0))
        val state = CockpitSnapshot.from(core.readView(session)!!)
        // Renders one 1/60 s frame and copies the camera's lookAt, so values saved from earlier
        // frames are not changed by later ones.
        fun frame(): DoubleArray {
            stage.frame(state, 1 / 60.0, paused = false, hidden = false)
            return output.rendered!!.camera!!.lookAt.copyOf()
        }

        val start = frame()
        val status = StageModelStatus()
        val viewport = NativeViewportRuntime::class.java.getDeclaredField("viewport").apply { isAccessible = true }
        // The native viewport handle is read from the private long field; status fills the
        // StageModelStatus and is expected to return true.
        assertTrue(gateway.status(viewport.getLong(stage), status))
        assertEquals(StageModelAbi.STATE_FALLBACK to StageModelAbi.FAILURE_INTEGRITY, status.state to status.failure)
        assertFalse(stage.modelShown)
        val scene = built!!
        val mesh = scene.meshes[scene.draws[0].mesh]
        // Maps each entity of the rendered scene to its renderable and drops entities that have
        // none.
        val drawn = output.rendered!!.scene!!.entities.mapNotNull { engine.renderableManager.renderables[it] }
        assertTrue(drawn.any { renderable ->
            val vertices = (renderable.vertices.buffers[0] as ByteBuffer).asFloatBuffer()
            FloatArray(vertices.remaining()).also(vertices::get).contentEquals(mesh.vertices)
        })
        // firstDrawn is checked only after this second frame.
        frame()
        assertTrue(stage.firstDrawn)

        stage.turn(60.0, 0.0)
        val turned = frame()
        // Turning by 60 must move the first lookAt value by more than 1e-6.
        assertNotEquals(start[0], turned[0], 1e-6)
        stage.zoom(0.5)
        val zoomed = frame()
        // Zooming by 0.5 must shorten the distance between the two lookAt points compared with the
        // turned view.
        assertTrue(distance(zoomed) < distance(turned))
        stage.showPreset(3)
        val top = frame()
        assertEquals(3, stage.matchingPreset())
        // Preset 3 must be reported as matching, and it must lift lookAt[1] further above
        // lookAt[4] than the turned view did.
        assertTrue(top[1] - top[4] > turned[1] - turned[4])
    }

    /**
     * Euclidean distance between the first three lookAt values and the next three; for example,
     * (0, 0, 5) against (0, 0, 0) gives 5.
     */
    private fun distance(lookAt: DoubleArray) =
        Math.sqrt((0..2).sumOf { (lookAt[it] - lookAt[it + 3]).let { d -> d * d } })
}
