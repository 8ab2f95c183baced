/*
 * Checks that lever size and custom drive edits made before NativeSessionViewModel restores its
 * stored settings are neither overwritten by restoreOnce nor lost from storage. The test seeds the
 * shared DataStore with STANDARD and an all-sport drive, creates the app, edits both settings,
 * restores, and compares. It then polls both stores until the edited values are written or ten
 * seconds pass, idling the main looper between reads.
 */
package io.elvero.enginesimulator.app

import android.app.Activity
import android.os.Looper
import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveAxisChange
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.persistence.CustomDriveRestore
import io.elvero.enginesimulator.persistence.CustomDriveStore
import io.elvero.enginesimulator.persistence.LeverSizeStore
import io.elvero.enginesimulator.persistence.lastConfirmedEngineDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsRestoreTest {
    @Test
    fun settingsEditedBeforeRestoreWinOverStoredOnes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both stores use the activity's lastConfirmedEngineDataStore, the same store the app
        // reads, so the values seeded here are what restoreOnce finds.
        val levers = LeverSizeStore(activity.lastConfirmedEngineDataStore)
        val drives = CustomDriveStore(activity.lastConfirmedEngineDataStore)
        // runBlocking completes both writes before the app is created, so the stored values are in
        // place when it restores.
        runBlocking {
            levers.remember(LeverSize.STANDARD)
            drives.remember(DriveAxes(DriveLevel.SPORT, DriveLevel.SPORT, ValveLevel.QUIET, DriveLevel.SPORT))
        }
        val ads = AdSdkConfiguration.create(
            false, true, "ca-app-pub-0000000000000000~0000000000",
            "ca-app-pub-0000000000000000/0000000000", "ca-app-pub-0000000000000000/0000000001",
        )
        val app = NativeSessionViewModel.create(activity, ads).app
        // Both edits come before the stored values are read; their own writes wait on the main looper.
        app.changeLeverSize(LeverSize.LARGE)
        app.changeCustomDrive(DriveAxisChange.Throttle(DriveLevel.COMFORT))
        // Captured after the throttle change, so the later comparisons cover the whole edited axes
        // value and not just the throttle.
        val edited = app.customDrive
        runBlocking { app.restoreOnce() }
        assertEquals(LeverSize.LARGE, app.leverSize)
        assertEquals(edited, app.customDrive)
        // The edits, not the values read, are what stays stored; DataStore writes on its own thread.
        val end = System.nanoTime() + 10_000_000_000
        // Loops while either store still differs from the edits and the deadline has not passed;
        // the assertions after it then name whichever value is still wrong.
        while (runBlocking { levers.restore() != LeverSize.LARGE || drives.restore() != CustomDriveRestore.Saved(edited) } &&
            System.nanoTime() < end
        ) {
            // Idling the main looper lets the app's queued writes start, and the short sleep gives
            // DataStore's own thread time to finish them.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(LeverSize.LARGE, runBlocking { levers.restore() })
        assertEquals(CustomDriveRestore.Saved(edited), runBlocking { drives.restore() })
        app.close()
    }
}
