/*
 * Keeps the set of live pointer ids across calls, so deliver can tell new pointers from known ones
 * and cancelAll can end them all. Every sink call is made from one of these two methods, and each
 * of them ends with at most one commit.
 */
package io.elvero.enginesimulator.input

/**
 * Turns the stage canvas's raw pointer stream into [GesturePointerSink] calls.
 *
 * Per batch of [StagePointer]s:
 * 1. moves of live pointers are delivered first;
 * 2. then ups of pointers no longer pressed;
 * 3. then downs of new pointers, each lifted again at once if it is already released;
 * 4. the sink hears `commit` once per batch in which anything was delivered.
 */
class StagePointerTracker(private val sink: GesturePointerSink) {
    /**
     * Insertion order is kept, so cancelAll lifts pointers in the order they went down.
     */
    private val live = LinkedHashSet<Long>()

    val size: Int get() = live.size

    fun deliver(pointers: List<StagePointer>) {
        var changed = false
        // Moves first...
        for (p in pointers) {
            // A move is dropped if the pointer is not yet live or has down set, so a pointer that
            // goes down in this batch reports only its down position.
            if (!p.down && p.moved && p.id in live) {
                sink.move(p.id, p.x, p.y)
                changed = true
            }
        }
        // ...then lifts...
        for (p in pointers) {
            // An up is sent only when remove returns true, so an id released again in a later
            // batch sends nothing.
            if (!p.down && !p.pressed && live.remove(p.id)) {
                sink.up(p.id, false)
                changed = true
            }
        }
        // ...then new pointer downs.
        for (p in pointers) {
            // add returns false for an id that is already live, so a repeated down neither
            // re-sends down nor restarts the pointer.
            if (p.down && live.add(p.id)) {
                sink.down(p.id, p.x, p.y)
                // Down and up within the same batch: lift it again right away.
                if (!p.pressed && live.remove(p.id)) {
                    sink.up(p.id, false)
                }
                changed = true
            }
        }
        if (changed) {
            sink.commit()
        }
    }

    /** Cancel every live pointer and commit, if any pointer is live. */
    fun cancelAll() {
        if (live.isEmpty()) {
            return
        }
        // Every live pointer gets true as the second argument, unlike the false used in deliver,
        // and the set is cleared only after the loop.
        for (id in live) {
            sink.up(id, true)
        }
        live.clear()
        sink.commit()
    }
}
