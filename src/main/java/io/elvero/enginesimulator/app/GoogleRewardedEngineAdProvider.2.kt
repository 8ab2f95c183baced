package io.elvero.enginesimulator.app

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

/**
 * Details are filled in two guarded stages, so an exception while reading response info still
 * keeps the domain, code and SDK version.
 */
internal fun AdError.diagnosticDetails(stage: AdFailureStage): AdFailureDetails {
    val base = try {
        AdFailureDetails(
            stage = stage,
            domain = domain,
            code = code,
            sdkVersion = runCatching { MobileAds.getVersion().toString() }.getOrNull(),
            causeDomain = cause?.domain,
            causeCode = cause?.code,
        )
    } catch (e: Exception) {
        // When even the basic fields throw, only the stage is recorded.
        AdFailureDetails(stage = stage)
    }
    return try {
        val response = (this as? LoadAdError)?.responseInfo
        // Without a response, adapterCount stays null; a response with no adapters gives 0
        // instead.
        val adapters = response?.adapterResponses.orEmpty()
        base.copy(
            category = AdSdkErrorClassifier.classify(message),
            causeCategory = cause?.let { AdSdkErrorClassifier.classify(it.message) },
            httpStatus = AdSdkErrorClassifier.httpStatus(message),
            idPresence = response?.let {
                if (it.responseId.isNullOrEmpty()) AdIdPresence.ABSENT else AdIdPresence.PRESENT
            },
            adapterCount = response?.let { adapters.size },
            maxLatencyMillis = adapters.maxOfOrNull { it.latencyMillis },
            adapterErrorCode = adapters.firstNotNullOfOrNull { it.adError?.code },
        )
    } catch (e: Exception) {
        base
    }
}

/**
 * Plain no-fill and mediation no-fill both count as no inventory.
 */
internal fun isRewardedNoInventory(code: Int): Boolean =
    code == AdRequest.ERROR_CODE_NO_FILL || code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL
