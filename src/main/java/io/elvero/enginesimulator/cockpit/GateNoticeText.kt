package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.R

/**
 * Resolves gear-notice reasons to string resources. [NONE] resolves
 * nothing; [KEYS] has no text for CLUTCH and UNSUPPORTED.
 */
fun interface GateNoticeText {
    /**
     * Null means there is no text to show for that reason.
     */
    fun res(reason: GearNotice.Reason): Int?

    companion object {
        val NONE = GateNoticeText { null }
        // The when has no else branch, so a new Reason value will not compile until it is mapped
        // here.
        val KEYS = GateNoticeText { reason ->
            when (reason) {
                GearNotice.Reason.ENGINE_OFF -> R.string.gear_notice_start_first

                GearNotice.Reason.STALLED -> R.string.gear_notice_stalled

                GearNotice.Reason.WAITING -> R.string.gear_notice_waiting

                GearNotice.Reason.CLUTCH_ORDER -> R.string.gear_notice_clutch_order

                // These two resolve to null, the same result NONE gives for every reason.
                GearNotice.Reason.CLUTCH, GearNotice.Reason.UNSUPPORTED -> null
            }
        }
    }
}
