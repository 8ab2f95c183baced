/*
 * Tests time-limited passes on the paid engines: a grant at a millisecond time runs for 24 hours,
 * and returnNotice tells a lapsed pass apart from a paid engine never granted. A stored JSON
 * document is rebuilt against the current time, capped and pruned, and it re-encodes to the same
 * values.
 */
package io.elvero.enginesimulator.persistence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EnginePassesTest {
    private val paid = setOf("v8-low", "v12-smooth")
    private val hour = 60.0 * 60 * 1_000

    @Test
    fun grantedPassLastsTwentyFourHoursThenReturnsAsExpired() {
        val passes = EnginePasses(paid)
        passes.grant("v8-low", 1_000.0)
        assertTrue(passes.active("v8-low", 1_000.0 + 24 * hour - 1))
        // Traced: 23.5 hours left reads as (true, 23), and 30.5 minutes left reads as (false, 31).
        assertEquals(EnginePasses.Remaining(true, 23), passes.remaining("v8-low", 1_000.0 + 30 * 60 * 1_000))
        assertEquals(EnginePasses.Remaining(false, 31), passes.remaining("v8-low", 1_000.0 + 24 * hour - 30.5 * 60 * 1_000))
        assertFalse(passes.active("v8-low", 1_000.0 + 24 * hour))
        assertEquals(EngineReturnNotice.EXPIRED, passes.returnNotice("v8-low", 1_000.0 + 24 * hour))
        assertEquals(EngineReturnNotice.UNAVAILABLE, passes.returnNotice("v12-smooth", 0.0))
        // i4-turbo is outside the paid set, so it gets no notice, and a grant leaves it inactive.
        assertNull(passes.returnNotice("i4-turbo", 0.0))
        passes.grant("i4-turbo", 0.0)
        assertFalse(passes.active("i4-turbo", 0.0))
    }

    @Test
    fun storedPassesAreCappedAndLapsedOnesRememberedAsExpired() {
        val now = 100 * hour
        val raw = """{"version":1,"passes":{"v8-low":${now + 30 * hour},"v12-smooth":${now - 1},"i4-turbo":${now + hour}}}"""
        val passes = EnginePasses(paid, raw, now)
        // v8-low's end 30 hours ahead is cut to 24; the lapsed v12-smooth and the unpaid i4-turbo
        // are dropped.
        assertEquals(mapOf("v8-low" to now + 24 * hour), passes.values)
        assertEquals(EngineReturnNotice.EXPIRED, passes.returnNotice("v12-smooth", now))
        assertEquals(passes.values, EnginePasses(paid, passes.encoded(), now).values)
        for (bad in listOf("""{"version":"1","passes":{"v8-low":${now + hour}}}""", """{"version":1,"passes":{"v8-low":"${now + hour}"}}""", "not json")) {
            assertEquals(bad, emptyMap<String, Double>(), EnginePasses(paid, bad, now).values)
        }
    }
}
