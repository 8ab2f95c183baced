package io.elvero.enginesimulator.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize

/**
 * Tracks the stage and the bounds of the controls placed over it, so a position over a control
 * can be told apart from one over the bare stage.
 */
internal class StageOrbitPassThrough {
  internal var stage: LayoutCoordinates? = null
  /**
   * Keyed by owner, so placing the same owner again replaces its coordinates rather than adding a
   * second entry.
   */
  private val controls = LinkedHashMap<Any, LayoutCoordinates>()

  internal fun place(owner: Any, coordinates: LayoutCoordinates) {
    controls[owner] = coordinates
  }

  internal fun remove(owner: Any) {
    controls.remove(owner)
  }

  fun contains(position: Offset): Boolean {
    // With no stage, or a detached one, no position counts as over a control.
    val stage = stage?.takeIf { it.isAttached } ?: return false
    // Control bounds are mapped into stage coordinates, so position must be stage-local px;
    // detached controls never match.
    return controls.values.any { control ->
      control.isAttached
        && Rect(stage.localPositionOf(control, Offset.Zero), control.size.toSize())
          .contains(position)
    }
  }
}
