/*
 * Adapters that connect the banner ad owner to Compose: an effect binds and closes it, a
 * composable slot draws it, and an update call forwards the layout width. Small helpers read the
 * transmission value and let state objects be used by delegation.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.BannerSlotState
import kotlin.reflect.KProperty

// Binds the banner owner while the effect is active and releases it on dispose.
internal fun DisposableEffectScope.bindBannerEffect(owner: AdMobBannerOwner): DisposableEffectResult {
    owner.bind()
    return onDispose { owner.close() }
}

@Composable
internal fun AdMobBannerSlot(
    owner: AdMobBannerOwner,
    height: Double,
    hidden: Boolean,
) {
    AdMobBanner(owner, height, hidden)
}

internal fun updateBanner(
    owner: AdMobBannerOwner,
    maxWidthDp: Double,
    mode: BannerSlotState.Mode,
    hasBaseline: Boolean,
) {
    // toInt truncates toward zero, so a width of 320.9 dp is passed as 320.
    owner.update(maxWidthDp.toInt(), mode, hasBaseline)
}

/**
 * Reads cockpit.display on each access, so nothing is cached here.
 */
internal val AndroidAppModel.transmission: Int
    get() = cockpit.display.transmission

/**
 * Lets `val x by floatState` read floatValue directly; it is read-only, so no setter exists for
 * delegation.
 */
private operator fun MutableFloatState.getValue(thisRef: Any?, property: KProperty<*>): Float = floatValue

private fun MutableState<Rect>.onRectChanged(rect: Rect) {
    value = rect
}
