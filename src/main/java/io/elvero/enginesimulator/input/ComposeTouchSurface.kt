/*
 * Bridges Compose pointer input to the cockpit dispatcher and keeps the touch-region registry in
 * step with composition. The surface modifier reads each pointer event and converts pixel
 * positions to dp. It starts tracking only presses that land on a region the router hits, then
 * forwards ups and moves only for pointers the router already tracks. On cancellation or teardown
 * it drops every touch, and the region modifier registers metadata and coordinates under a
 * per-composition owner token.
 */
package io.elvero.enginesimulator.input

import android.os.Build
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned

/** Root modifier: installs the Compose pointer tracker and cancels all touches on teardown. */
fun Modifier.cockpitPointerSurface(registry: TouchRegionRegistry, dispatcher: CockpitDispatcher): Modifier =
  onGloballyPositioned { registry.setRoot(it) }.pointerInput(registry, dispatcher) {
    // Density is pixels per dp, so 300 px at density 2.0 becomes 150 dp.
    val pxPerDp = density
    try {
      awaitPointerEventScope {
        while (true) {
        // The Initial pass sees each event before descendants handle it in the Main pass.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val nativeEvent = event.motionEvent
        val nativeCancel = (nativeEvent?.actionMasked == MotionEvent.ACTION_CANCEL)
        val nativeReleaseRejection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          nativeEvent != null &&
          (nativeEvent.flags and MotionEvent.FLAG_CANCELED) != 0
        // A release with no native event, an ACTION_CANCEL, or an API 33+ event flagged
        // FLAG_CANCELED cancels every touch instead of ending any normally.
        if ((nativeEvent == null && event.type == PointerEventType.Release) || nativeCancel || nativeReleaseRejection) {
          dispatcher.cancelAll()
          event.changes.forEach { it.consume() }
          continue
        }
        event.changes.forEach { change ->
          val id = change.id.value
          val position = PointDp(
            x = change.position.x.toDouble() / pxPerDp,
            y = change.position.y.toDouble() / pxPerDp,
          )
          when {
            change.changedToDownIgnoreConsumed() && dispatcher.router.hit(position) != null -> {
              dispatcher.began(id, position)
              change.consume()
            }
            change.changedToUpIgnoreConsumed() && dispatcher.router.tracks(id) -> {
              dispatcher.ended(id, position)
              change.consume()
            }
            // A pressed pointer whose position is unchanged sends no move.
            change.pressed && change.position != change.previousPosition && dispatcher.router.tracks(id) -> {
              dispatcher.moved(id, position)
              change.consume()
            }
          }
          }
        }
      }
    } finally {
      // Runs when the pointer coroutine ends, so no tracked touch is left active.
      dispatcher.cancelAll()
    }
  }

/** Composition-lifetime ownership registration plus stable per-region layout coordinates. */
@Composable
fun Modifier.cockpitTouchRegion(
  registry: TouchRegionRegistry,
  target: TouchTarget,
  order: Int,
  hitRect: RectDp? = null,
  disabled: Boolean = false,
  inactive: Boolean = false,
  haptic: HapticAction? = HapticAction.TAP,
): Modifier {
  // The token stays stable while registry and target stay the same, so later set and remove calls
  // match this registration.
  val owner = remember(registry, target) { Any() }
  // Runs after each successful composition, keeping the registry's metadata at the latest
  // parameters.
  SideEffect { registry.setMeta(target, owner, order, hitRect, disabled, inactive, haptic) }
  DisposableEffect(registry, target, owner) {
    onDispose { registry.remove(target, owner) }
  }
  return onGloballyPositioned { coordinates -> registry.setCoordinates(target, owner, coordinates) }
}
