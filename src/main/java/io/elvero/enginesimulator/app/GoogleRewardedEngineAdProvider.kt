/*
 * Assembles the Google-backed rewarded ad provider. It configures the shared Mobile Ads bootstrap,
 * builds the UMP consent gateway, the diagnostics and a GoogleRewardedAdLoader, and hands them to
 * RewardedAdProviderCore. Every other property and method delegates to the core; only the
 * consent-presentation listener is set directly on the gateway. The file also turns SDK AdError
 * objects into AdFailureDetails and classifies no-fill error codes.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.util.UUID

class GoogleRewardedEngineAdProvider(
    context: Context,
    host: ActivityPresentationHost,
    configuration: AdSdkConfiguration,
) : RewardedEngineAdProvider {

    override val bannerUnitId: String?
    private val core: RewardedAdProviderCore
    private val consent: UmpConsentGateway
    private val diagnostics: ReportingAdDiagnostics

    init {
        try {
            // A failure here is swallowed. The loader calls configure again before each load and
            // reports failures then as CONFIGURATION errors.
            GoogleMobileAdsSetup.bootstrap(context).configure()
        } catch (e: Exception) {
        }
        diagnostics = AndroidAdDiagnostics.forContext(context)
        consent = UmpConsentGateway(
            context.applicationContext,
            host,
            diagnostics,
        )
        // elapsedRealtime is monotonic and counts time spent in sleep, so time-based logic in the
        // core is unaffected by wall-clock changes.
        core = RewardedAdProviderCore(
            consent = consent,
            loader = GoogleRewardedAdLoader(
                context = context.applicationContext,
                host = host,
                rewardedUnitId = configuration.rewardedUnitId,
                diagnostics = diagnostics,
            ),
            timers = MainThreadAdTimer(),
            nowMs = { SystemClock.elapsedRealtime() },
            diagnostics = diagnostics,
        )
        // When banners are disabled the id is null, even if a banner unit id is configured.
        bannerUnitId = if (configuration.bannerEnabled) {
            configuration.bannerUnitId
        } else {
            null
        }
    }

    override val privacyOptionsRequired: Boolean
        get() = core.privacyOptionsRequired

    override val bannerAllowed: Boolean
        get() = core.bannerAllowed

    override val adRequestsDenied: Boolean
        get() = core.adRequestsDenied

    override val lastFailureWasConsent: Boolean
        get() = core.lastFailureWasConsent

    override val isConsentCovering: Boolean
        get() = core.isConsentCovering

    override fun setBannerSuspensionListener(listener: (() -> Unit)?) {
        core.setBannerSuspensionListener(listener)
    }

    override val isAdCovering: Boolean
        get() = core.isAdCovering

    override val loadStatus: RewardedAdLoadStatus
        get() = core.loadStatus

    override fun setCoveringChangedListener(listener: ((Boolean) -> Unit)?) {
        core.setCoveringChangedListener(listener)
    }

    override fun setLoadStatusChangedListener(listener: ((RewardedAdLoadStatus) -> Unit)?) {
        core.setLoadStatusChangedListener(listener)
    }

    override fun onForeground() {
        core.onForeground()
    }

    override fun onBackground() {
        core.onBackground()
    }

    override fun preload() {
        core.preload()
    }

    override fun preloadForPrompt() {
        core.preloadForPrompt()
    }

    override val preloadFailure: AdPreloadFailure?
        get() = core.preloadFailure

    override fun preloadFailureShown() {
        core.preloadFailureShown()
    }

    override fun cancelBeforeShow() {
        core.cancelBeforeShow()
    }

    override fun confirmClosed() {
        core.confirmClosed()
    }

    override fun cockpitReceivedInput() {
        core.cockpitReceivedInput()
    }

    override fun showPrivacyOptions() {
        core.showPrivacyOptions()
    }

    override fun setConsentPresentationListener(listener: (() -> Unit)?) {
        // Set directly on the gateway rather than through the core.
        consent.onWillPresent = listener
    }

    override fun show(onEvent: (RewardedAdEvent) -> Unit) {
        core.show(onEvent)
    }

    override fun show(
        attemptId: UUID,
        onEvent: (RewardedAdEvent) -> Unit,
    ) {
        core.show(attemptId, onEvent)
    }

    override fun close() {
        core.close()
    }
}

/**
 * Works in two guarded steps. If reading the basic fields throws, only the stage is kept. If
 * reading the message or response info throws, the basic details are returned unenriched.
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
        AdFailureDetails(stage = stage)
    }
    return try {
        // Only LoadAdError carries response info. For other errors, such as presentation failures,
        // adapters is empty, so adapterCount, latency and adapter error code are all null.
        val response = (this as? LoadAdError)?.responseInfo
        val adapters = response?.adapterResponses.orEmpty()
        base.copy(
            messageCategory = AdSdkErrorClassifier.classify(message),
            causeMessageCategory = cause?.let { AdSdkErrorClassifier.classify(it.message) },
            httpStatus = AdSdkErrorClassifier.httpStatus(message),
            responseId = response?.let {
                // Only whether a response id exists is recorded, never the id itself.
                if (it.responseId.isNullOrEmpty()) AdIdPresence.ABSENT else AdIdPresence.PRESENT
            },
            adapterCount = response?.let { adapters.size },
            adapterLatencyMs = adapters.maxOfOrNull { it.latencyMillis },
            adapterErrorCode = adapters.firstNotNullOfOrNull { it.adError?.code },
        )
    } catch (e: Exception) {
        base
    }
}

/**
 * Both plain and mediation no-fill count as having no inventory.
 */
internal fun isRewardedNoInventory(code: Int): Boolean =
    code == AdRequest.ERROR_CODE_NO_FILL || code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL
