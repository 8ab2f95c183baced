package io.elvero.enginesimulator.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Measures one settings section against the scrolling content box that owns it.
 *
 * The position is computed with `LayoutCoordinates.localPositionOf`, so the result is
 * relative to the content layout rather than to the window.
 */
class SheetSectionAnchor {
    /**
     * Snapshot state, so readers of top() recompose when either is replaced.
     */
    var content: LayoutCoordinates? by mutableStateOf(null)
    var section: LayoutCoordinates? by mutableStateOf(null)

    /** The section's top edge in the content layout's local space, or null until both parties are laid out. */
    fun top(): Float? {
        // localPositionOf needs both attached, so detached coordinates count as absent.
        val content = content?.takeIf { it.isAttached } ?: return null
        val section = section?.takeIf { it.isAttached } ?: return null
        // A section 240 px below the content's top returns 240f.
        return content.localPositionOf(section, Offset.Zero).y
    }
}
