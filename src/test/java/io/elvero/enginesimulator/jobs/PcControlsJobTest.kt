package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PcControlsJobTest {
    @Test
    fun aPcDeviceGetsTheControlsOverlayAsFarAsTheDefaultKeysAllow() {
        // A PC-style device declares the Play Games PC feature before the app starts.
        val d = CockpitDriver(features = listOf("com.google.android.play.feature.HPE_EXPERIENCE"))

        // MainActivity passed the feature check, took the input-mapping client and built the input
        // map from the default key bindings. Thirteen of those stay empty in this tree (the first
        // commit left them so), and a command without a key has no key code, so the map refuses
        // them: the overlay is left out with a warning and the app carries on.
        assertEquals(
            listOf("Controls overlay initialization: IllegalStateException"),
            ShadowLog.getLogsForTag("EnginePcControls").map { it.msg },
        )
        assertNull(d.activity.pcControls)

        // The cockpit still answers its bound keys on such a device: the comma opens the settings.
        d.key("COMMA")
        assertTrue(d.state(), d.app.configurationOpen)
    }
}
