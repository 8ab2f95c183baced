package io.elvero.enginesimulator.cockpit

// A gear selection failure the cockpit reports until it expires.
data class GearNotice(
    val reason: Reason,
    val targetGear: Int,
    val expiresAt: Double,
) {
    enum class Reason { CLUTCH, CLUTCH_ORDER, ENGINE_OFF, UNSUPPORTED, WAITING, STALLED }

    /// Clutch-related notices hide while the clutch is ready instead of waiting out their timeout.
    val hidesWhileClutchReady: Boolean
        get() = when (reason) {
            // STALLED is grouped with the clutch reasons. There is no else branch, so any new
            // Reason must be placed here.
            Reason.CLUTCH, Reason.CLUTCH_ORDER, Reason.STALLED -> true
            Reason.ENGINE_OFF, Reason.UNSUPPORTED, Reason.WAITING -> false
        }
}
