package io.elvero.enginesimulator.cockpit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max

// One visual cue per requested drive-mode change. A pending request starts once it is
// neither blocked nor hidden, and the cue expires after the mode's effect plus CUE_HOLD_MS.
internal class ModeFxController {
    data class Cue(
        val id: Int,
        val mode: DriveModeId,
        // Whether the cue plays the mode's sweep.
        val sweep: Boolean,
    )

    var cue by mutableStateOf<Cue?>(null)
        private set
    var elapsedMs by mutableDoubleStateOf(0.0)
        private set

    private var pending: Pending? = null
    private var nextId = 0
    private var startMs = 0.0

    val idle: Boolean get() = cue == null && pending == null

    // Queues a cue; a newer request replaces one that has not started yet.
    fun request(mode: DriveModeId, blip: Boolean) {
        // Ids rise by one per request, so a replaced request's id is never shown.
        pending = Pending(++nextId, mode, blip)
    }

    // Advance the cue, start a pending one when conditions allow, and expire.
    // `promote(blip)` decides whether the started cue may sweep.
    fun step(
        nowMs: Double,
        blocked: Boolean,
        hidden: Boolean,
        reducedMotion: Boolean,
        promote: (Boolean) -> Boolean,
    ) {
        // Expiry is checked first. A pending request may still replace a cue that is showing.
        cue?.let { c ->
            elapsedMs = max(0.0, nowMs - startMs)
            // For example, a totalMs of 500 expires once 600 ms have elapsed.
            if (elapsedMs >= c.mode.fx.totalMs + CUE_HOLD_MS) {
                cue = null
                elapsedMs = 0.0
            }
        }
        val p = pending ?: return
        // A blocked or hidden request stays pending instead of being dropped.
        if (blocked || hidden) return
        pending = null
        val blip = promote(p.blip)
        startMs = nowMs
        elapsedMs = 0.0
        // Under reduced motion the request is consumed and promote still runs, but no cue is
        // shown. A sweep needs both a positive sweepMs and promote's approval.
        cue = if (reducedMotion) null else Cue(p.id, p.mode, p.mode.fx.sweepMs > 0 && blip)
    }

    private data class Pending(val id: Int, val mode: DriveModeId, val blip: Boolean)

    companion object {
        // The cue expires after the mode's total duration plus this hold.
        const val CUE_HOLD_MS = 100.0
    }
}
