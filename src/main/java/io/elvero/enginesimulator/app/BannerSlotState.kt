/*
 * Tracks one banner slot: whether a view is attached and rendered, whether its space stays
 * reserved, and a generation token that rejects load callbacks from earlier attachments. update
 * applies a mode from mode() and a held flag from held(). loaded and loadFailed act only on the
 * current generation. Once failed is set, nothing in this class clears it, so update never
 * reattaches the slot.
 */
package io.elvero.enginesimulator.app

data class BannerSlotState(
    var attached: Boolean = false,
    var rendered: Boolean = false,
    var reserved: Boolean = true,
    var failed: Boolean = false,
    var generation: Int = 0,
    var mode: Mode = Mode.BLOCKED,
    private var held: Boolean = false,
) {
    enum class Mode {
        BLOCKED,
        HIDDEN,
        ACTIVE,
        UNAVAILABLE,
    }

    val visible: Boolean
        get() = attached && mode == Mode.ACTIVE

    val needsDeadline: Boolean
        get() = visible && !rendered

    fun update(mode: Mode, held: Boolean) {
        this.mode = mode
        this.held = held
        if (failed) {
            // Reserved space is released only when the slot is not held.
            if (!held) reserved = false
            return
        }
        if (mode == Mode.UNAVAILABLE) {
            resize()
            if (!held) reserved = false
            return
        }
        reserved = true
        if (mode == Mode.BLOCKED) resize()
        // Attaching bumps the generation, for example from 2 to 3, so callbacks that carry token 2
        // are ignored.
        if (mode == Mode.ACTIVE && !attached) {
            generation++
            attached = true
        }
    }

    fun loaded(token: Int) {
        if (attached && token == generation && !failed) rendered = true
    }

    fun loadFailed(token: Int) {
        if (attached && token == generation && !rendered) {
            failed = true
            resize()
            if (!held) reserved = false
        }
    }

    fun resize() {
        // The generation advances only when a view was attached, so repeated resizes leave the
        // token unchanged.
        if (attached) generation++
        attached = false
        rendered = false
    }

    companion object {
        fun mode(
            foreground: Boolean,
            rewardBusy: Boolean,
            allowed: Boolean,
            covered: Boolean,
            denied: Boolean = false,
        ): Mode = when {
            // Checks run in priority order: denial beats background, which beats reward or allow
            // blocking, which beats covering.
            denied -> Mode.UNAVAILABLE
            !foreground -> Mode.HIDDEN
            rewardBusy || !allowed -> Mode.BLOCKED
            covered -> Mode.HIDDEN
            else -> Mode.ACTIVE
        }

        fun held(touching: Boolean, coverMounted: Boolean): Boolean = touching || coverMounted
    }
}
