/*
 * Loads one rewarded ad through the Mobile Ads SDK. It reports the result as either a
 * GoogleRewardedAdUnit or null, plus a flag telling whether a failure was a no-fill. Both shorter
 * overloads feed into the UUID overload, and a fresh random operation id is generated when none is
 * given. Before each load it runs the shared bootstrap's configure and startIfNeeded. Failures
 * there are thrown synchronously to the caller as AdOperationException rather than passed to
 * onComplete.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.UUID

internal class GoogleRewardedAdLoader(
    private val context: Context,
    private val host: ActivityPresentationHost,
    private val rewardedUnitId: String,
    private val diagnostics: AdDiagnosticRecording,
) : RewardedAdLoader {

    override fun load(onComplete: (RewardedAdUnit?) -> Unit) {
        // Drops the no-inventory flag for callers that only need the unit.
        loadClassified { unit, _ -> onComplete(unit) }
    }

    override fun loadClassified(onComplete: (RewardedAdUnit?, Boolean) -> Unit) {
        loadClassified(UUID.randomUUID(), onComplete)
    }

    override fun loadClassified(
        operationId: UUID,
        onComplete: (RewardedAdUnit?, Boolean) -> Unit,
    ) {
        val bootstrap = GoogleMobileAdsSetup.bootstrap(context)
        try {
            bootstrap.configure()
        } catch (e: Exception) {
            // The original exception is not attached, so callers see only which stage failed:
            // CONFIGURATION here, INITIALIZATION below.
            throw AdOperationException(AdFailureStage.CONFIGURATION)
        }
        try {
            bootstrap.startIfNeeded()
        } catch (e: Exception) {
            throw AdOperationException(AdFailureStage.INITIALIZATION)
        }
        AdQaTrace.record(AdQaTrace.Event.LOAD_START)
        RewardedAd.load(
            context,
            rewardedUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    AdQaTrace.record(AdQaTrace.Event.LOAD_SUCCESS)
                    // A successful load is never classified as no-inventory, so the flag is false.
                    onComplete(GoogleRewardedAdUnit(host, ad), false)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // The failure details are keyed by operationId so they can be matched to the
                    // attempt that started this load.
                    diagnostics.recordFailureSafely(
                        operationId,
                        error.diagnosticDetails(AdFailureStage.LOAD),
                    )
                    AdQaTrace.record(AdQaTrace.Event.LOAD_FAILED, error.code)
                    // The flag is true only for the two no-fill codes. A network or internal error
                    // yields null with false.
                    onComplete(null, isRewardedNoInventory(error.code))
                }
            },
        )
    }
}
