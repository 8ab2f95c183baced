/*
 * Keeps one AdMob AdView in step with a Compose-observable BannerSlotState. Each state change goes
 * through change, which assigns a fresh copy and then calls apply to reconcile the real view.
 * Apply builds and loads an AdView only when the slot is attached, a container is mounted, the
 * provider has a unit id and allows banners, and the slot is visible. A load is tagged with the
 * generation current at its start, and the listener and the 10-second deadline pass that
 * generation back. Destroy runs when the slot detaches or the width changes, so the next apply
 * builds a view at the new size.
 */
package io.elvero.enginesimulator.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.elvero.enginesimulator.app.AdDiagnosticRecording
import io.elvero.enginesimulator.app.AdFailureStage
import io.elvero.enginesimulator.app.AdQaTrace
import io.elvero.enginesimulator.app.AndroidAdDiagnostics
import io.elvero.enginesimulator.app.BannerLoadDiagnostics
import io.elvero.enginesimulator.app.BannerSlotState
import io.elvero.enginesimulator.app.GoogleMobileAdsSetup
import io.elvero.enginesimulator.app.diagnosticDetails
import io.elvero.enginesimulator.app.RewardedEngineAdProvider

class AdMobBannerOwner(
    private val context: Context,
    private val provider: RewardedEngineAdProvider?,
) {
    /**
     * Every write assigns a new object, so Compose sees the change; only this class can replace
     * it.
     */
    var state by mutableStateOf(BannerSlotState())
        private set

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts at 0, so the first update with a nonzero width resizes the state and clears any
     * existing view.
     */
    private var width = 0
    private var banner: AdView? = null
    private var container: FrameLayout? = null
    /**
     * Non-null only while a deadline is posted and not yet fired or cancelled.
     */
    private var timeout: Runnable? = null
    private val diagnostics = BannerLoadDiagnostics(
        {
            try {
                AndroidAdDiagnostics.forContext(context)
            } catch (e: Exception) {
                AdDiagnosticRecording.NONE
            }
        },
        elapsedMs = SystemClock::elapsedRealtime,
    )

    fun bind() {
        // Provider suspension moves the slot to BLOCKED with held set, then reapplies the state.
        provider?.setBannerSuspensionListener {
            change { it.update(BannerSlotState.Mode.BLOCKED, true) }
        }
    }

    /**
     * Takes a width in dp and returns the anchored adaptive banner height for the current
     * orientation, also in dp.
     */
    fun height(width: Int): Double =
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width).height.toDouble()

    fun update(width: Int, mode: BannerSlotState.Mode, held: Boolean) {
        if (this.width != width) {
            this.width = width
            state = state.copy().also(BannerSlotState::resize)
            // The old AdView was sized for the old width, so it is torn down here, and the apply
            // inside change can build a new one.
            destroy()
        }
        change { it.update(mode, held) }
    }

    fun mount(view: FrameLayout) {
        container = view
        apply()
    }

    fun unmount() {
        // The state is applied while the container is still set, and the container is cleared only
        // afterwards.
        change { it.update(BannerSlotState.Mode.BLOCKED, false) }
        container = null
    }

    fun close() {
        provider?.setBannerSuspensionListener(null)
        unmount()
    }

    private fun change(block: (BannerSlotState) -> Unit) {
        state = state.copy().also(block)
        apply()
    }

    private fun apply() {
        // A detached slot owns no AdView, so any existing one is torn down.
        if (!state.attached) {
            destroy()
            return
        }
        val currentContainer = container ?: return
        val bannerProvider = provider ?: return
        val unitId = bannerProvider.bannerUnitId ?: return
        if (banner == null) {
            // Only the creation of a new view checks bannerAllowed and visibility; an existing
            // banner is kept and shown or hidden below.
            if (!bannerProvider.bannerAllowed || !state.visible) return
            // Captured so the callbacks report on the load that produced them, even if the state
            // moves on to a later generation.
            val generation = state.generation
            val adView = AdView(context)
            banner = adView
            adView.adUnitId = unitId
            adView.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width),
            )
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    AdQaTrace.record(AdQaTrace.Event.BANNER_LOADED)
                    diagnostics.loaded(generation)
                    change { it.loaded(generation) }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    AdQaTrace.record(AdQaTrace.Event.BANNER_FAILED)
                    diagnostics.failed(
                        generation,
                        error.diagnosticDetails(AdFailureStage.BANNER_LOAD),
                    )
                    change { it.loadFailed(generation) }
                }
            }
            currentContainer.addView(
                adView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ),
            )
            AdQaTrace.record(AdQaTrace.Event.BANNER_LOAD_START)
            // The ads SDK is configured before the first request on this view.
            GoogleMobileAdsSetup.bootstrap(context).configure()
            diagnostics.start(generation)
            adView.loadAd(AdRequest.Builder().build())
        }
        // INVISIBLE keeps the view's layout space, and pausing stops ad activity while it is not
        // shown.
        banner?.visibility = if (state.visible) View.VISIBLE else View.INVISIBLE
        if (state.visible) banner?.resume() else banner?.pause()
        // When apply runs again during a pending deadline, timeout is non-null and nothing is
        // reposted, so the 10 seconds count from the first post.
        if (!state.needsDeadline) {
            cancelDeadline()
        } else if (timeout == null) {
            // Treat the load as failed if it has not finished within the deadline.
            val generation = state.generation
            val deadline = Runnable {
                // This is cleared before change, so the apply it triggers can post a new deadline
                // if the state still needs one.
                timeout = null
                diagnostics.timedOut(generation)
                change { it.loadFailed(generation) }
            }
            timeout = deadline
            handler.postDelayed(deadline, 10_000L)
        }
    }

    private fun cancelDeadline() {
        timeout?.let(handler::removeCallbacks)
        timeout = null
    }

    private fun destroy() {
        cancelDeadline()
        val oldBanner = banner ?: return
        AdQaTrace.record(AdQaTrace.Event.BANNER_DETACHED)
        // An empty listener stops late callbacks from the destroyed view from reaching change.
        oldBanner.adListener = object : AdListener() {}
        (oldBanner.parent as? ViewGroup)?.removeView(oldBanner)
        oldBanner.destroy()
        banner = null
    }
}
