/*
 * Ties the banner owner's lifetime to a Compose effect, closing it on disposal.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AdMobBannerDisposable(private val banner: AdMobBannerOwner) : DisposableEffectResult {
    override fun dispose() {
        banner.close()
    }
}
