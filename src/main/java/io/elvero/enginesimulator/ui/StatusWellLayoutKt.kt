@file:JvmName("StatusWellLayoutKt")

package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

/** Measures the content with unbounded height, then sizes it to whole lines of [lineHeight] sp,
 *  kept within the incoming constraints. */
internal fun Modifier.cssLineBox(lineHeight: Double): Modifier = layout { measurable, constraints ->
  val placeable = measurable.measure(
    constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity),
  )
  // Example: measured 37px with an 18.5px line: 37 / ceil(18.5) = 37 / 19 ≈ 1.95, so 2 lines, and
  // 2 × 18.5 = 37px. The result is then clamped to the incoming constraints.
  val forcedHeightPx = StatusWellLayout.lineBoxHeightPx(
    measuredPx = placeable.height,
    lineHeightPx = lineHeight.sp.toPx(),
  ).coerceIn(constraints.minHeight, constraints.maxHeight)
  // Width stays the measured width; only the height is forced.
  layout(placeable.width, forcedHeightPx) {
    placeable.place(0, 0)
  }
}
