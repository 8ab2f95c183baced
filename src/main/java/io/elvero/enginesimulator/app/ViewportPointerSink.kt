package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.StageHintKind
import io.elvero.enginesimulator.input.GesturePointerSink

/**
 * Forwards raw down/move/up observations to the viewport and reports the kind of movement seen
 * since the last commit.
 */
class ViewportPointerSink(
    private val stage: NativeViewportRuntime,
    private val isOpen: () -> Boolean,
    private val onDown: () -> Unit,
    private val onMoved: (StageHintKind) -> Unit,
) : GesturePointerSink {
    /**
     * Holds only the latest movement kind since the last commit, because later moves overwrite
     * earlier ones.
     */
    private var moved: StageHintKind? = null

    override fun down(id: Long, x: Double, y: Double) {
        // Input is ignored once the viewport is no longer open.
        if (!isOpen()) return
        stage.pointer(0, id, x, y)
        onDown()
    }

    override fun move(id: Long, x: Double, y: Double) {
        if (!isOpen()) return
        val result = stage.pointer(1, id, x, y)
        // A negative result leaves the recorded kind unchanged.
        if (result < 0) return
        // PAN needs both a result of 2 and gesture mode 2. Any other non-negative result counts as
        // MOVING.
        moved = if (result == 2 && stage.gestureMode == 2) {
            StageHintKind.PAN
        } else {
            StageHintKind.MOVING
        }
    }

    override fun up(id: Long, cancelled: Boolean) {
        if (!isOpen()) return
        // The up phase carries no position.
        stage.pointer(2, id, Double.NaN, Double.NaN)
    }

    override fun commit() {
        val kind = moved
        moved = null
        // The kind is cleared even when the viewport is closed, so it is never reported after
        // reopening.
        if (kind != null && isOpen()) onMoved(kind)
    }
}
