/*
 * Lazily builds and caches a single MobileAdsBootstrap from two actions: one caps the ad content
 * rating on the Mobile Ads request configuration, and one initializes the SDK. Later calls return
 * the cached instance and ignore the context they pass.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import com.google.android.gms.ads.MobileAds

object GoogleMobileAdsSetup {
    private var shared: MobileAdsBootstrap? = null

    fun bootstrap(context: Context): MobileAdsBootstrap {
        return shared ?: run {
            // The initializer captures only the application context, so the cached instance does
            // not keep the caller's context alive.
            val appContext = context.applicationContext
            MobileAdsBootstrap(
                { rating: String ->
                    // Only the "G" content rating is supported.
                    check(rating == "G")
                    // Rebuilding from the current configuration with toBuilder keeps any settings
                    // already on it and changes only the maximum content rating.
                    MobileAds.setRequestConfiguration(
                        MobileAds.getRequestConfiguration()
                            .toBuilder()
                            .setMaxAdContentRating("G")
                            .build()
                    )
                },
                {
                    MobileAds.initialize(appContext)
                },
            ).also { shared = it }
        }
    }
}
