/*
 * Tests the codec for the last confirmed engine, built on the known engines i4-turbo and v8-low
 * with i4-turbo as the default: a record encodes only when its confirmation matches the engine,
 * and decode accepts only a version 1 object that names a known engine and a known confirmation.
 */
package io.elvero.enginesimulator.persistence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LastConfirmedEngineCodecTest {
    private val codec = LastConfirmedEngineCodec(setOf("i4-turbo", "v8-low"), "i4-turbo")

    @Test
    fun roundTripsOnlyRecordsWhoseConfirmationFitsTheEngine() {
        val unlocked = LastConfirmedEngine("v8-low", EngineConfirmation.REWARD)
        assertEquals(unlocked, codec.decode(codec.encode(unlocked)))
        assertEquals(codec.defaultRecord(), codec.decode(codec.encode(codec.defaultRecord())))
        // DEFAULT fits only the default engine and REWARD only another known one; v12-smooth is
        // unknown.
        assertNull(codec.encode(LastConfirmedEngine("v8-low", EngineConfirmation.DEFAULT)))
        assertNull(codec.encode(LastConfirmedEngine("i4-turbo", EngineConfirmation.REWARD)))
        assertNull(codec.encode(LastConfirmedEngine("v12-smooth", EngineConfirmation.REWARD)))
    }

    @Test
    fun rejectsOtherVersionsTypesAndUnknownEngines() {
        for (raw in listOf(
            null, "[]", "{",
            """{"version":"1","engineId":"v8-low","confirmation":"reward"}""",
            """{"version":2,"engineId":"v8-low","confirmation":"reward"}""",
            """{"version":1,"engineId":"v12-smooth","confirmation":"reward"}""",
            """{"version":1,"engineId":"v8-low","confirmation":"paid"}""",
        )) assertNull(raw, codec.decode(raw))
        // A version written as 1.0 still decodes, while the string "1" does not.
        assertEquals(LastConfirmedEngine("v8-low", EngineConfirmation.REWARD),
            codec.decode("""{"version":1.0,"engineId":"v8-low","confirmation":"reward"}"""))
    }
}
