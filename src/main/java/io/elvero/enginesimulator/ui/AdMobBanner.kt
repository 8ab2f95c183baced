/*
 * Shows a full-width, fixed-height banner slot in Compose whose AdMob view is created and managed
 * by an AdMobBannerOwner. Reading owner.state here makes the slot recompose whenever the owner
 * replaces its state. Until an ad has rendered, a spinner sits over the slot. The FrameLayout
 * built by the AndroidView is handed to owner.mount once, and owner.unmount runs when Compose
 * releases that view.
 */
package io.elvero.enginesimulator.ui

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor

val BannerSurfaceColor = DT.Colors.benchEngineFooterSurface.toComposeColor()

/**
 * Picks the string resource for the slot: true gives the shown-ad label, false gives the loading
 * label.
 */
fun bannerAccessibilityLabel(rendered: Boolean): Int =
    if (rendered) R.string.ad_banner_label else R.string.ad_banner_loading

@Composable
fun AdMobBanner(owner: AdMobBannerOwner, height: Double, hidden: Boolean) {
    // The value is captured here so the semantics block below reads the value from this
    // composition.
    val rendered = owner.state.rendered
    val label = stringResource(bannerAccessibilityLabel(true))
    // An alpha of 0 hides the slot but keeps its height in layout, so content below does not shift
    // when the slot is hidden.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(BannerSurfaceColor)
            .alpha(if (hidden) 0f else 1f)
            .testTag("admobBanner")
            .semantics {
                // Only announce the banner once an ad is actually shown.
                if (rendered && !hidden) {
                    contentDescription = label
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val loading = stringResource(bannerAccessibilityLabel(owner.state.rendered))
        // The spinner appears only while no ad has rendered and the slot is not hidden.
        if (!owner.state.rendered && !hidden) {
            CircularProgressIndicator(
                modifier = Modifier.semantics { contentDescription = loading },
                color = DT.Colors.benchCockpitMuted.toComposeColor(),
                trackColor = Color.Transparent,
            )
        }
        // The factory runs once for each AndroidView instance, so mount receives a single
        // container; onRelease unmounts, which blocks the slot before the container is dropped.
        AndroidView(
            factory = { context ->
                FrameLayout(context).also(owner::mount)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height.dp),
            onRelease = { owner.unmount() },
        )
    }
}
