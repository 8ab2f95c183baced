/*
 * Keeps a map of touch targets, each owned by the caller that registered it, and turns them into a
 * list of hit rectangles in the root's space. A target gets an entry from setMeta, setCoordinates
 * then attaches its layout, and setRoot fixes the shared reference space. Each change that matters
 * calls publish, which measures all attached entries again. The map, the root and the last
 * published list are shared by every method.
 */
package io.elvero.enginesimulator.input

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Measures registered elements against [root] and publishes their hit rectangles to the
 * [CockpitDispatcher].
 *
 * Entries are owned by the object that registered them; calls from any other owner for the same
 * target are ignored.
 *
 * Every change rebuilds the whole region list, which is handed to the dispatcher only when it
 * differs from the last published one.
 */
class TouchRegionRegistry(
    private val dispatcher: CockpitDispatcher,
    private val density: Float,
) {
    private var root: LayoutCoordinates? = null
    private val entries = LinkedHashMap<TouchTarget, Entry>()
    private var lastRegions: List<TouchRegion> = emptyList()

    fun setRoot(coordinates: LayoutCoordinates) {
        root = coordinates
        publish()
    }

    fun setMeta(
        target: TouchTarget,
        owner: Any,
        order: Int,
        hitRect: RectDp?,
        disabled: Boolean,
        inactive: Boolean,
        haptic: HapticAction?,
    ) {
        // An unchanged call returns here without publishing.
        var entry = entries[target]?.takeIf { it.owner === owner }
        if (entry != null && entry.order == order && entry.hitRect == hitRect && entry.disabled == disabled &&
            entry.inactive == inactive && entry.haptic == haptic
        ) return
        // Either no entry exists or it belongs to another owner; in both cases a fresh Entry for
        // this owner replaces it.
        if (entry == null) {
            entry = Entry(owner)
            entries[target] = entry
        }
        entry.order = order
        entry.hitRect = hitRect
        entry.disabled = disabled
        entry.inactive = inactive
        entry.haptic = haptic
        publish()
    }

    fun setCoordinates(target: TouchTarget, owner: Any, coordinates: LayoutCoordinates) {
        // A target with no entry for this owner is ignored, so setMeta must run before
        // setCoordinates.
        val entry = entries[target].takeIf { it?.owner === owner } ?: return
        entry.coordinates = coordinates
        val box = boxOf(coordinates)
        // A null box always publishes, so a detached element drops out of the list.
        if (box == null || box != entry.box) {
            entry.box = box
            publish()
        }
    }

    /** The rect of [child] in the [root] coordinate space, divided by [density]. */
    private fun boxOf(child: LayoutCoordinates): RectDp? {
        // Nothing can be measured until an attached root is set.
        val root = root?.takeIf { it.isAttached } ?: return null
        if (!child.isAttached) return null
        // Pixel offset, divided below, for example 300 px at density 2.0 gives 150.0.
        val position = root.localPositionOf(child, Offset.Zero)
        val size = child.size
        return RectDp(
            position.x.toDouble() / density,
            position.y.toDouble() / density,
            size.width.toDouble() / density,
            size.height.toDouble() / density,
        )
    }

    fun remove(target: TouchTarget, owner: Any) {
        // A missing target yields null, which differs from any owner, so nothing happens.
        if (entries[target]?.owner !== owner) return
        entries.remove(target)
        publish()
    }

    private fun publish() {
        val root = root?.takeIf { it.isAttached }
        // sortedBy is stable, so equal orders keep the insertion order of the LinkedHashMap.
        val regions = if (root == null) emptyList() else entries.entries
            .sortedBy { (_, entry) -> entry.order }
            .mapNotNull { (target, entry) ->
                val coordinates = entry.coordinates ?: return@mapNotNull null
                if (!coordinates.isAttached) return@mapNotNull null
                val box = boxOf(coordinates) ?: return@mapNotNull null
                // Refreshes the stored box so that setCoordinates compares against the latest
                // measurement.
                entry.box = box
                val hitRect = entry.hitRect
                // hitRect is offset from the box origin; box (10, 20) with hitRect (-4, -4, 48,
                // 48) gives frame (6, 16, 48, 48).
                val frame = if (hitRect == null) box
                            else RectDp(box.x + hitRect.x, box.y + hitRect.y,
                                        hitRect.width, hitRect.height)
                TouchRegion(
                    target, frame,
                    if (hitRect == null) null else box,
                    entry.disabled, entry.inactive, entry.haptic,
                )
            }
        // Data class equality means the dispatcher only receives lists that changed.
        if (regions == lastRegions) return
        lastRegions = regions
        dispatcher.setRegions(regions)
    }

    private data class Entry(
        val owner: Any,
        var coordinates: LayoutCoordinates? = null,
        var order: Int = 0,
        var hitRect: RectDp? = null,
        var disabled: Boolean = false,
        var inactive: Boolean = false,
        var haptic: HapticAction? = HapticAction.TAP,
        /** Last measured rect. */
        var box: RectDp? = null,
    )
}
