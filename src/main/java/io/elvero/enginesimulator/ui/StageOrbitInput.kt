package io.elvero.enginesimulator.ui

import android.os.Build
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.input.StagePointer
import io.elvero.enginesimulator.input.StagePointerTracker

/**
 * Registers this element's bounds with [passThrough], so pointers that go down
 * on it are not taken by [stageOrbitInput]. The bounds are removed again when
 * the element leaves the composition.
 */
@Composable
internal fun Modifier.stageOrbitPassThrough(passThrough: StageOrbitPassThrough): Modifier {
    // A new key per passThrough gives each element its own entry in the pass-through.
    val key = remember(passThrough) { Any() }
    DisposableEffect(passThrough, key) {
        onDispose { passThrough.remove(key) }
    }
    return this.onGloballyPositioned { passThrough.place(key, it) }
}

/**
 * The stage's manipulation grammar: a one-finger drag turns the engine and a
 * two-finger pinch zooms it. When the app has a gesture pointer sink, the
 * captured pointers are delivered to it instead.
 */
internal fun Modifier.stageOrbitInput(
    app: AndroidAppModel,
    enabled: Boolean,
    passThrough: StageOrbitPassThrough? = null,
): Modifier {
    // When disabled, no stage bounds are registered with the pass-through either.
    if (!enabled) return this
    // The pass-through needs the stage's own bounds as well.
    return this
        .then(passThrough?.let { place -> Modifier.onGloballyPositioned { place.stage = it } } ?: Modifier)
        .pointerInput(app, enabled, passThrough) {
            // Pointers that went down on the stage. They stay owned until they
            // lift, so a drag keeps going when the finger crosses onto other content.
            val captured = LinkedHashSet<PointerId>()
            // With a density of 2.75, a 55 px move becomes 20 dp.
            val pxPerDp = density.toDouble()
            // Read once when the block starts; it is re-read only when app, enabled or passThrough
            // change.
            val sink = app.gesturePointerSink
            val stageGesture = sink?.let { StagePointerTracker(it) }
            try {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees pointers before child elements do, so consuming here
                    // keeps children from reacting to a stage gesture.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val motionEvent = event.motionEvent
                    // FLAG_CANCELED exists only from API 33; older versions signal cancellation
                    // only through ACTION_CANCEL.
                    val cancelled =
                        motionEvent?.actionMasked == MotionEvent.ACTION_CANCEL ||
                            (Build.VERSION.SDK_INT >= 33 &&
                                motionEvent != null &&
                                (motionEvent.flags and MotionEvent.FLAG_CANCELED) != 0)
                    if (cancelled) {
                        // Drop every pointer this listener owns.
                        event.changes
                            .filter { it.id in captured }
                            .forEach { it.consume() }
                        captured.clear()
                        stageGesture?.cancelAll()
                        continue
                    }
                    // Pointers that went down on the stage in this event.
                    val landed = if (stageGesture == null) {
                        emptySet()
                    } else {
                        // Computed before the capture loop below consumes the new downs, because
                        // landsOnStage returns false for a consumed change.
                        event.changes.filter { it.landsOnStage(passThrough) }.mapTo(HashSet()) { it.id }
                    }
                    for (change in event.changes) {
                        if (change.landsOnStage(passThrough)) {
                            captured.add(change.id)
                            change.consume()
                            app.stageInput()
                        }
                    }
                    stageGesture?.deliver(
                        event.changes
                            .filter { it.id in captured }
                            .map { it.stagePointer(it.id in landed, pxPerDp) },
                    )
                    // Without a sink, the pressed captured pointers drive the camera.
                    val pressed = if (stageGesture != null) {
                        emptyList()
                    } else {
                        event.changes.filter { it.id in captured && it.pressed }
                    }
                    when {
                        pressed.size >= 2 -> {
                            // Only the first two pressed pointers set the span; any further
                            // fingers are ignored.
                            val (first, second) = pressed
                            if (first.previousPressed && second.previousPressed) {
                                val previousSpan =
                                    (first.previousPosition - second.previousPosition).getDistance()
                                val span =
                                    (first.position - second.position).getDistance()
                                // Spans of a pixel or less give no usable scale.
                                if (previousSpan > 1f && span > 1f) {
                                    // Spreading the fingers from 100 px to 200 px gives 0.5, and
                                    // pinching from 200 px to 100 px gives 2.0.
                                    val ratio = (previousSpan / span).toDouble()
                                    if (ratio.isFinite()) {
                                        app.zoomStage(ratio)
                                    }
                                }
                            }
                        }
                        pressed.size == 1 -> pressed.single().let { change ->
                            if (change.previousPressed && change.position != change.previousPosition) {
                                val delta = change.position - change.previousPosition
                                // Compose reports pixels; the stage takes dp.
                                app.turnStage(delta.x / pxPerDp, delta.y / pxPerDp)
                            }
                        }
                    }
                    // Removal happens after delivery, so the lift is still passed to the sink and
                    // consumed before the pointer is released.
                    for (change in event.changes) {
                        if (change.id in captured) {
                            if (change.changedToUpIgnoreConsumed()) captured.remove(change.id)
                            change.consume()
                        }
                    }
                }
            }
            } finally {
                // Runs when the block restarts or leaves, so the sink is never left holding
                // pointers that will get no lift.
                stageGesture?.cancelAll()
            }
        }
}

/**
 * True for a pointer that just went down, is not consumed yet and is not
 * covered by a pass-through element.
 */
private fun PointerInputChange.landsOnStage(
    passThrough: StageOrbitPassThrough?,
): Boolean {
    // A down already consumed by an ancestor in this pass is left to that ancestor.
    if (!changedToDownIgnoreConsumed() || isConsumed) return false
    val covered = passThrough?.contains(position) ?: false
    return !covered
}

/** Translates the toolkit's touch into the shared pointer vocabulary. */
private fun PointerInputChange.stagePointer(
    touched: Boolean,
    pxPerDp: Double,
) = StagePointer(
    id = id.value,
    x = position.x / pxPerDp,
    y = position.y / pxPerDp,
    down = touched,
    pressed = pressed,
    moved = previousPressed && position != previousPosition,
)
