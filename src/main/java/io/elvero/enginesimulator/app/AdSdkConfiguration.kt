/*
 * Builds an ad configuration only when the app, rewarded and banner IDs are well formed, belong to
 * one account and suit the build mode; any failed check yields null rather than a partial object.
 */
package io.elvero.enginesimulator.app

import kotlin.text.Regex

/**
 * Accepts only well-formed and same-account AdMob IDs required for the requested mode. A debug
 * build accepts only Google's test IDs; a release build rejects the test account.
 */
class AdSdkConfiguration private constructor(
    val appId: String,
    val rewardedUnitId: String,
    val bannerUnitId: String,
    val bannerEnabled: Boolean,
) {
    companion object {
        const val GOOGLE_TEST_APP_ID = "ca-app-pub-3940256099942544~3347511713"
        const val GOOGLE_TEST_REWARDED_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"
        const val GOOGLE_TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/9214589741"
        /**
         * The account part is the 16 digits before '~' in an app ID or '/' in a unit ID.
         */
        private val appIdPattern = Regex("ca-app-pub-[0-9]{16}~[0-9]{10}")
        private val unitIdPattern = Regex("ca-app-pub-[0-9]{16}/[0-9]{10}")

        fun create(
            isDebug: Boolean,
            enabled: Boolean,
            appId: String,
            rewardedUnitId: String,
            bannerUnitId: String = GOOGLE_TEST_BANNER_UNIT_ID,
            bannerEnabled: Boolean = false,
        ): AdSdkConfiguration? {
            // substringBefore keeps "ca-app-pub-" plus the 16-digit account, so app and rewarded
            // IDs must share it.
            if (
                !enabled ||
                !appIdPattern.matches(appId) ||
                !unitIdPattern.matches(rewardedUnitId) ||
                appId.substringBefore('~') != rewardedUnitId.substringBefore('/')
            ) return null

            val sdkSelectedTestPair =
                appId == GOOGLE_TEST_APP_ID &&
                    rewardedUnitId == GOOGLE_TEST_REWARDED_UNIT_ID
            // A debug build accepts only this exact app and rewarded pair.
            if (isDebug && !sdkSelectedTestPair) return null
            // A release build rejects any app ID on the test account, whatever its unit IDs.
            if (!isDebug && appId.substringBefore('~') ==
                GOOGLE_TEST_APP_ID.substringBefore('~')
            ) {
                return null
            }
            // The banner ID is checked even when bannerEnabled is false, so a release caller must
            // pass a banner ID from its own account; the default belongs to the test account.
            if (
                !unitIdPattern.matches(bannerUnitId) ||
                appId.substringBefore('~') != bannerUnitId.substringBefore('/')
            ) return null
            if (isDebug && bannerUnitId != GOOGLE_TEST_BANNER_UNIT_ID) return null
            return AdSdkConfiguration(appId, rewardedUnitId, bannerUnitId, bannerEnabled)
        }
    }
}
