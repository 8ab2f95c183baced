package io.elvero.enginesimulator.cockpit

// Tracks a lever drag session. A pocket enters only after its actuation delay;
// a changing target restarts the delay.
internal class LeverSlot {
    private var startGear: Int? = null
    private var engaged = false
    private var pocket: Int? = null
    private var dueAt: Double? = null

    var seated: Boolean = false
        private set

    /**
     * clear() never resets this; begin overwrites it only when the knob is dragging.
     */
    private var startEpoch = 0L

    // Starts a session, remembering the gear and engage epoch the drag began from.
    fun begin(knob: GateKnobSnapshot) {
        clear()
        if (knob.dragging) {
            startGear = knob.actual
            startEpoch = knob.engageEpoch
        }
    }

    // Called with each knob update; entering a different pocket restarts the entry delay.
    fun observe(knob: GateKnobSnapshot, now: Double) {
        if (!knob.dragging) {
            clear()
            return
        }
        // An epoch change during the drag means a gear was engaged in this session.
        if (knob.engageEpoch != startEpoch) engaged = true
        seated = knob.seated
        // Neutral and non-preview positions count as no pocket, which cancels any pending entry.
        val inside = if (knob.preview && knob.label != GEAR_N) knob.label else null
        // Staying in the same pocket keeps its original due time rather than restarting the delay.
        if (inside == pocket) return
        pocket = inside
        dueAt = inside?.let { now + DELAY_SECONDS }
    }

    fun due(now: Double): Boolean {
        val d = dueAt ?: return false
        return now >= d - TIME_EPSILON
    }

    // Consume a due transition so it can never render later.
    fun step(now: Double): Boolean {
        if (!due(now)) return false
        dueAt = null
        return true
    }

    // The lever commits only on neutral, after a session that started from a gear
    // or engaged a gear along the way.
    fun end(knob: GateKnobSnapshot): Boolean {
        // A session begun without dragging has a null startGear, so it never commits.
        val armed = startGear?.let { it != GEAR_N || engaged || knob.engageEpoch != startEpoch } ?: false
        clear()
        return armed && knob.lastResult == DRAG_NEUTRAL && knob.actual == GEAR_N
    }

    private fun clear() {
        startGear = null
        engaged = false
        pocket = null
        dueAt = null
        seated = false
    }

    companion object {
        const val DELAY_SECONDS = 0.12

        const val GEAR_N = 2
        const val DRAG_NEUTRAL = 2
        // Tolerance so a due time still counts as due under float rounding.
        private const val TIME_EPSILON = 1e-9
    }
}
