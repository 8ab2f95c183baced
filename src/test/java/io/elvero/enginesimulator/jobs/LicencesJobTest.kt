package io.elvero.enginesimulator.jobs

import io.elvero.enginesimulator.CockpitDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LicencesJobTest {
    @Test
    fun theBundledNoticesAreListedAndRead() {
        val d = CockpitDriver()
        // Settings, Sound, About: the licences row opens the notices read from the app's assets.
        d.tap("settingsButton")
        d.tap("tabSOUND")
        d.scrollTo("licensesRow")
        d.step(1000)
        d.tap("licensesRow")
        assertTrue(d.waitUntil { d.has("licensesList") })
        for (text in listOf("Open-source licences", "Libraries", "AndroidX Activity", "Apache-2.0 · 1.10.1")) {
            assertTrue(text, d.has(text))
        }

        // An entry opens its notice under its name; Back returns to the list.
        d.tap("AndroidX Activity")
        assertTrue(d.text(d.find("licensesText")!!).startsWith("Licensed under the Apache License, Version 2.0"))
        assertTrue(d.has("AndroidX Activity"))
        d.tap("licensesBack")
        assertTrue(d.has("licensesList"))

        // Further down, an MIT notice and the Google Play services section.
        d.scrollTo("Sentry Java and Android SDK", "licensesList")
        d.step(1000)
        d.tap("Sentry Java and Android SDK")
        assertTrue(d.text(d.find("licensesText")!!).startsWith("Permission is hereby granted, free of charge"))
        d.tap("licensesBack")
        d.scrollTo("Google Play services Tasks", "licensesList")
        assertTrue(d.has("Google Play services"))

        // Close leaves the notices for the settings sheet.
        d.tap("licensesClose")
        assertFalse(d.has("licensesDialog"))
        assertEquals(2, d.windows().size)
    }
}
