package io.elvero.enginesimulator.input

/**
 * Transport-level touch ownership. Overlapping elements resolve top-most-first: a point
 * belongs to the last hit frame containing it, callers append regions in paint
 * order. One pedal or the shifter knob per pointer at a time, so several pedals and
 * buttons can be held at once by different pointers.
 */
class TouchRouter {
    private var regions: List<TouchRegion> = emptyList()
    private val taps = LinkedHashMap<Long, TouchTarget>()
    private val drags = LinkedHashMap<Long, TouchTarget>()

    /** Targets currently tracking a press, for the drawn pressed state. */
    val pressed: Set<TouchTarget> get() = taps.values.toSet()

    /** Targets held by a drag pointer (pedals and the shifter knob). */
    val captured: Set<TouchTarget> get() = drags.values.toSet()

    fun tracks(id: Long): Boolean = id in taps || id in drags

    fun regionFor(target: TouchTarget): TouchRegion? =
        regions.lastOrNull { it.target == target }

    /** Top-most (last appended) region containing the point, if any. */
    fun hit(point: PointDp): TouchRegion? =
        regions.lastOrNull { it.frame.contains(point) }

    /**
     * Replace the hit map. Gestures survive where their target is present and unblocked;
     * taps and drags on vanished/blocked targets are cancelled. Only cancellations of
     * held drags are returned.
     */
    fun setRegions(next: List<TouchRegion>): List<TouchEffect> {
        regions = next.toList()
        // Iterate a sorted copy of the keys so removing entries mid-loop is safe and the order is
        // deterministic by pointer id.
        taps.keys.sorted().forEach { id ->
            val target = taps[id] ?: return@forEach
            val region = regionFor(target)
            if (region == null || region.blocked) taps.remove(id)
        }
        val effects = mutableListOf<TouchEffect>()
        // Cancellations come out in ascending pointer-id order, matching cancelAll.
        drags.keys.sorted().forEach { id ->
            val target = drags[id] ?: return@forEach
            val region = regionFor(target)
            if (region == null || region.blocked) {
                drags.remove(id)
                effects += TouchEffect.DragCancelled(target)
            }
        }
        return effects
    }

    fun began(id: Long, at: PointDp): List<TouchEffect> {
        if (id in taps || id in drags) return emptyList() // one owner per pointer
        val region = hit(at) ?: return emptyList()
        if (region.blocked) return emptyList()
        // A drag target claims its pointer on touch-down. A tap target only records ownership and
        // emits nothing until release.
        return if (region.target.isDrag) {
            if (region.target in drags.values) return emptyList() // one pointer per pedal
            drags[id] = region.target
            buildList {
                add(TouchEffect.DragBegan(region.target, local(at, region)))
                region.haptic?.let { add(TouchEffect.Haptic(it)) }
            }
        } else {
            taps[id] = region.target
            emptyList()
        }
    }

    fun moved(id: Long, at: PointDp): List<TouchEffect> {
        drags[id]?.let { target ->
            val region = regionFor(target)
                ?: return cancelled(id) // hit map changed without reconciling
            return listOf(TouchEffect.DragMoved(target, local(at, region)))
        }
        taps[id]?.let { target ->
            val frame = regionFor(target)?.frame
            // Once a tap pointer leaves its frame the press is dropped for good. Sliding back in
            // does not restore it.
            if (frame == null || !frame.contains(at)) taps.remove(id)
        }
        return emptyList()
    }

    fun ended(id: Long, at: PointDp): List<TouchEffect> {
        // Drags are checked first. A pointer is never in both maps because began refuses ids
        // already tracked.
        drags.remove(id)?.let { target ->
            val region = regionFor(target)
            // A target blocked or removed while held ends as a cancellation, not a release.
            return if (region == null || region.blocked) {
                listOf(TouchEffect.DragCancelled(target))
            } else {
                listOf(TouchEffect.DragEnded(target, local(at, region)))
            }
        }
        val target = taps.remove(id) ?: return emptyList()
        val region = regionFor(target) ?: return emptyList()
        // A release outside the frame, or on a now-blocked target, activates nothing.
        if (region.blocked || !region.frame.contains(at)) return emptyList()
        return buildList {
            add(TouchEffect.Activate(target))
            region.haptic?.let { add(TouchEffect.Haptic(it)) }
        }
    }

    fun cancelled(id: Long): List<TouchEffect> {
        taps.remove(id)
        val target = drags.remove(id) ?: return emptyList()
        return listOf(TouchEffect.DragCancelled(target))
    }

    fun cancelAll(): List<TouchEffect> {
        taps.clear()
        // Collect the cancellations before clearing, in pointer-id order.
        val held = drags.toSortedMap().values.map { TouchEffect.DragCancelled(it) }
        drags.clear()
        return held
    }

    /** Drag targets are not accessibility-activatable. */
    fun accessibilityActivate(target: TouchTarget): List<TouchEffect> {
        val region = regionFor(target) ?: return emptyList()
        if (region.blocked || target.isDrag) return emptyList()
        return buildList {
            add(TouchEffect.Activate(target))
            region.haptic?.let { add(TouchEffect.Haptic(it)) }
        }
    }

    /**
     * Converts to region-relative coordinates. With origin (100, 40), a point at (130, 55) becomes
     * (30, 15).
     */
    private fun local(point: PointDp, region: TouchRegion): PointDp =
        PointDp(point.x - region.origin.x, point.y - region.origin.y)
}
