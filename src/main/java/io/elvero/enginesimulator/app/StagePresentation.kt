package io.elvero.enginesimulator.app

/**
 * Tracks whether a submitted frame reached the screen by polling a present
 * fence instead of waiting on it.
 */
class StagePresentation<F : Any>(
    private val create: () -> F,
    private val query: (F) -> Boolean?,
    private val destroy: (F) -> Unit,
) {
    private var pending: F? = null
    private var presented = false

    fun submitted() {
        // Only one fence is pending at a time. Once presentation has been seen, no new fence is
        // made until reset.
        if (!presented && pending == null) pending = create()
    }

    /** true once a submitted frame's fence reported presentation; polls but never blocks. */
    fun poll(): Boolean {
        val fence = pending ?: return presented
        // A null result means the fence has not answered yet, so the fence is kept for the next
        // poll.
        val signalled = query(fence) ?: return false
        destroy(fence)
        pending = null
        // The fence is destroyed either way. After a false result, the next submitted() creates a
        // new fence.
        presented = signalled
        return signalled
    }

    /** Drops any pending fence; the next submitted frame creates a fresh one. */
    fun reset() {
        pending?.let(destroy)
        pending = null
        presented = false
    }
}
