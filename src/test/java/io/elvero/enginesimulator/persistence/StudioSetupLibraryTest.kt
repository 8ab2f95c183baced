/*
 * Tests a library of at most five setups, each with an id: upserting replaces an entry in place or
 * appends one, and encode and restore round-trip. restore migrates a lone legacy setup when there
 * is no current document but throws on a broken current one, and StudioSetup.decode returns null
 * for out-of-range ids, wrong types and bad names.
 */
package io.elvero.enginesimulator.persistence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class StudioSetupLibraryTest {
    private val engines = setOf(0, 1, 2)
    private fun setup(name: String) = StudioSetup(name = name, engineId = 1, transmissionId = 3, exhaustId = 2, soundTuneId = 0, popSoundOn = true)

    @Test
    fun savesUpToFiveSetupsAndRoundTrips() {
        var library = StudioSetupLibrary()
        for (i in 1..5) library = library.upserting(StudioSetupEntry("s$i", setup("Setup $i")), engines)
        // Upserting the existing id s2 replaces its setup in second place instead of adding a
        // sixth entry.
        library = library.upserting(StudioSetupEntry("s2", setup("Track")), engines)
        assertEquals(listOf("Setup 1", "Track", "Setup 3", "Setup 4", "Setup 5"), library.setups.map { it.setup.name })
        assertEquals(library, StudioSetupLibrary.restore(library.encode(), null, engines))
        assertThrows(IllegalArgumentException::class.java) { library.upserting(StudioSetupEntry("s6", setup("Sixth")), engines) }
        assertThrows(IllegalArgumentException::class.java) { StudioSetupLibrary().upserting(StudioSetupEntry("bad id", setup("x")), engines) }
        assertEquals(listOf("s1", "s3", "s4", "s5"), library.removing("s2").setups.map { it.id })
    }

    @Test
    fun legacySetupMigratesAndBrokenDocumentsFail() {
        val legacy = setup("  Old  ").encode()
        // The legacy setup becomes entry v1, with the spaces around its name trimmed.
        assertEquals(listOf(StudioSetupEntry("v1", setup("Old"))), StudioSetupLibrary.restore(null, legacy, engines).setups)
        val duplicate = """{"version":2,"setups":[{"id":"a","setup":$legacy},{"id":"a","setup":$legacy}]}"""
        val tooLarge = """{"version":2,"setups":[],"pad":"${"x".repeat(8192)}"}"""
        // Each broken current document throws even though a valid legacy setup is at hand, so the
        // legacy setup does not stand in for it.
        for (current in listOf(duplicate, tooLarge, """{"version":"2","setups":[]}""", "{")) {
            assertThrows(IllegalArgumentException::class.java) { StudioSetupLibrary.restore(current, legacy, engines) }
        }
    }

    @Test
    fun setupDecodeChecksRangesTypesAndNameLength() {
        assertNull(StudioSetup.decode(setup("x").copy(engineId = 7).encode(), engines))
        assertNull(StudioSetup.decode(setup("x").copy(transmissionId = 4).encode(), engines))
        assertNull(StudioSetup.decode(setup("   ").encode(), engines))
        assertNull(StudioSetup.decode(setup("n".repeat(31)).encode(), engines))
        // Thirty emoji are 60 UTF-16 chars yet pass, while 31 plain letters fail, so the 30 limit
        // is not on String.length.
        assertEquals(setup("😀".repeat(30)), StudioSetup.decode(setup("😀".repeat(30)).encode(), engines))
        assertNull(StudioSetup.decode(setup("x").encode().replace("\"engineId\":1", "\"engineId\":\"1\""), engines))
    }
}
