/*
 * Covers how DriveAxes packs into an int and how CustomDriveStore keeps the axes in a preferences
 * DataStore as JSON text. The store test uses a fresh temporary file, so restore first reports
 * Missing. After remember, a new store over the same DataStore reads Saved, and a value under
 * CUSTOM_KEY that fails to decode reads Broken.
 */
package io.elvero.enginesimulator.cockpit

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CustomDriveTest {
    @Test
    fun axesPackOneByteEachWithBrakeOnTop() {
        val axes = DriveAxes(DriveLevel.SPORT, DriveLevel.SPORT_PLUS, ValveLevel.QUIET, DriveLevel.SPORT)
        // Each axis takes one byte, and brake occupies the top byte, 0x01 here; all-comfort axes
        // pack to 0.
        assertEquals(0x01030201, axes.packed())
        assertEquals(0, DriveAxes.COMFORT.packed())
    }

    @Test
    fun customAxesAreKeptAndABrokenValueIsToldFromAMissingOne() = runBlocking {
        val file = Files.createTempDirectory("drive").resolve("prefs.preferences_pb").toFile()
        val dataStore = PreferenceDataStoreFactory.create { file }
        val store = CustomDriveStore(dataStore)
        assertEquals(CustomDriveRestore.Missing, store.restore())
        val axes = DriveAxes(DriveLevel.SPORT_PLUS, DriveLevel.COMFORT, ValveLevel.SPORT, DriveLevel.SPORT)
        store.remember(axes)
        // A new store instance reads back the same axes, so the value comes from the DataStore and
        // not from a cache inside the first store.
        assertEquals(CustomDriveRestore.Saved(axes), CustomDriveStore(dataStore).restore())
        // Text without a brake field decodes to the three-argument DriveAxes, while an unknown
        // brake value makes decode return null.
        assertEquals(DriveAxes(DriveLevel.SPORT, DriveLevel.SPORT, ValveLevel.QUIET),
            CustomDriveStore.decode("""{"throttle":"sport","shift":"sport","valve":"quiet"}"""))
        assertNull(CustomDriveStore.decode("""{"throttle":"sport","shift":"sport","valve":"quiet","brake":"hard"}"""))
        // A value that is present but does not decode is reported as Broken, which is distinct
        // from Missing.
        dataStore.edit { it[stringPreferencesKey(CustomDriveStore.CUSTOM_KEY)] = """{"throttle":1}""" }
        assertEquals(CustomDriveRestore.Broken, store.restore())
    }
}
