package io.elvero.enginesimulator.app

import java.util.UUID

/** Provider of rewarded advertisements for the engine simulator. Every member but [show] has a no-op default. */
interface RewardedEngineAdProvider {
    fun show(onEvent: (RewardedAdEvent) -> Unit)

    /** Attempt-aware show. By default the attempt id is ignored. */
    fun show(attemptId: UUID, onEvent: (RewardedAdEvent) -> Unit) = show(onEvent)

    /**
     * No-op by default, so preloadForPrompt also does nothing unless one of them is overridden.
     */
    fun preload() = Unit

    /** Preparation started from a prompt; defaults to [preload]. */
    fun preloadForPrompt() = preload()

    /** Current preload failure. Null means no failure. */
    val preloadFailure: AdPreloadFailure?
        get() = null

    /** Reports that the preload failure has been shown to the user. */
    fun preloadFailureShown() = Unit

    /**
     * Defaults to READY, so a provider without preloading is always treated as ready.
     */
    val loadStatus: RewardedAdLoadStatus
        get() = RewardedAdLoadStatus.READY

    /** Installs a load-status observer and immediately reports the current status to it. */
    fun setLoadStatusChangedListener(listener: ((RewardedAdLoadStatus) -> Unit)?) {
        // A null listener is never invoked, so clearing it reports nothing.
        listener?.invoke(loadStatus)
    }

    val bannerAllowed: Boolean
        get() = false

    /** Unit id for the banner. Null means no banner. */
    val bannerUnitId: String?
        get() = null

    /**
     * False by default, so requests are never reported as denied unless overridden.
     */
    val adRequestsDenied: Boolean
        get() = false

    /** True while the consent dialog is on screen. */
    val isConsentCovering: Boolean
        get() = false

    /** True while a fullscreen advertisement is on screen. */
    val isAdCovering: Boolean
        get() = false

    /**
     * The default never calls the listener; covering state is then known only by polling
     * isConsentCovering and isAdCovering.
     */
    fun setCoveringChangedListener(listener: ((Boolean) -> Unit)?) = Unit

    fun onBackground() = Unit

    fun onForeground() = Unit

    fun setBannerSuspensionListener(listener: (() -> Unit)?) = Unit

    fun setConsentPresentationListener(listener: (() -> Unit)?) = Unit

    val lastFailureWasConsent: Boolean
        get() = false

    val privacyOptionsRequired: Boolean
        get() = false

    fun showPrivacyOptions() = Unit

    /** Tears down the current attempt; completion is reported through [confirmClosed]. */
    fun close() = Unit

    /** Tears down preparation before anything was shown. */
    fun cancelBeforeShow() = Unit

    /** Hook for cockpit input received during preparation. */
    fun cockpitReceivedInput() = Unit

    /** Completion of a close or dismissal. */
    fun confirmClosed() = Unit
}
