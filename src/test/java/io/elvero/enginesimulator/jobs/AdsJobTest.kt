package io.elvero.enginesimulator.jobs

import android.content.Intent
import androidx.core.content.IntentCompat
import io.elvero.enginesimulator.CockpitDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdsJobTest {
    @Test
    fun theBannerSlotGivesWayOnNoFillAndTheDiagnosticsShowAndShareIt() {
        // The cockpit keeps a slot for the banner at the bottom while the ad loads.
        val d = CockpitDriver()
        val slot = d.find("admobBanner")!!.boundsInWindow
        assertTrue(slot.height > 0 && slot.bottom > d.activity.window.decorView.height * 0.8f)
        // The ad network has no fill: the slot is given back to the cockpit.
        assertTrue(d.waitUntil { !d.has("admobBanner") })

        // Settings, Sound, About: the privacy policy opens in the browser; no privacy choices
        // are offered, as consent is not required.
        d.tap("settingsButton")
        d.tap("tabSOUND")
        d.scrollTo("adDiagnosticsRow")
        d.step(1500)
        assertFalse(d.has("privacyOptionsRow"))
        d.tap("privacyPolicyRow")
        val browser = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://app-support.example/privacy", browser.dataString)

        // Ad diagnostics shows the no-fill answers of the rewarded ad and of the banner.
        d.tap("adDiagnosticsRow")
        assertTrue(d.has("adDiagnosticsDialog"))
        assertTrue(d.has("This report holds no personal data. Share it only if support asks for it."))
        val report = d.text(d.find("adDiagnosticsPreview")!!)
        assertTrue(report, report.contains(Regex("\"stage\":\"LOAD\"[^}]*\"code\":3,[^}]*\"NO_FILL\"")))
        assertTrue(report, report.contains(Regex("\"stage\":\"BANNER_LOAD\"[^}]*\"code\":3,[^}]*\"NO_FILL\"")))

        // Share hands the same report to the chooser as a text to send to support.
        d.tap("adDiagnosticsShare")
        val chooser = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("Engine Simulator ad diagnostics", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT))
        d.tap("Close")
        assertFalse(d.has("adDiagnosticsDialog"))
    }
}
