/*
 * Consent snapshot in which each permission also requires the app to be in the foreground.
 */
package io.elvero.enginesimulator.app

data class AdConsentState(
    val canRequestAds: Boolean,
    val foreground: Boolean,
    val privacyOptionsRequired: Boolean,
) {
    val mayRequestReward: Boolean
        get() = canRequestAds && foreground

    val mayShowPrivacyOptions: Boolean
        get() = privacyOptionsRequired && foreground
}
