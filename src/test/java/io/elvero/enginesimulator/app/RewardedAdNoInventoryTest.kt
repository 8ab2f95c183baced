/*
 * Runs GoogleRewardedEngineAdProvider under Robolectric through a show request when no ad is
 * available, and checks what the attempt's callback receives. The provider gets an activity
 * attached to a presentation host and is put in the foreground before show is called. The main
 * looper is then advanced by one simulated second, so that the load, one retry and the failure all
 * run before the assertions.
 */
package io.elvero.enginesimulator.app

import android.app.Activity
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RewardedAdNoInventoryTest {
    @Test
    fun noFillReachesTheAttemptAsNoInventoryAfterOneRetry() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ActivityPresentationHost().apply { attach(activity) }
        val configuration = AdSdkConfiguration.create(
            isDebug = false,
            enabled = true,
            appId = "ca-app-pub-0000000000000000~0000000000",
            rewardedUnitId = "ca-app-pub-0000000000000000/0000000000",
            bannerUnitId = "ca-app-pub-0000000000000000/0000000001",
        )!!
        val provider = GoogleRewardedEngineAdProvider(activity, host, configuration)
        val events = mutableListOf<RewardedAdEvent>()
        provider.onForeground()
        provider.show(UUID.randomUUID()) { events += it }
        // idleFor runs only the posted tasks that fall due within the simulated second, so the
        // retry has to fit inside it for the single NoInventory event to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // What AndroidAppModel.onAdEvent turns into a grant without an ad; no reward from the SDK.
        assertEquals(listOf<RewardedAdEvent>(RewardedAdEvent.NoInventory), events)
        // After the failed load the provider is expected to keep FAILED, with NO_INVENTORY as its
        // reason.
        assertEquals(RewardedAdLoadStatus.FAILED, provider.loadStatus)
        assertEquals(AdPreloadFailure.NO_INVENTORY, provider.preloadFailure)
    }
}
