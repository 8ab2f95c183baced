package io.elvero.enginesimulator.cockpit

/** A parked reason shows only when its line exists; CLUTCH and UNSUPPORTED always show. */
internal fun GearNotice.shownWith(text: GateNoticeText): GearNotice? = when (reason) {
    GearNotice.Reason.WAITING, GearNotice.Reason.STALLED,
    GearNotice.Reason.CLUTCH_ORDER, GearNotice.Reason.ENGINE_OFF -> takeIf { text.res(reason) != null }
    // These reasons are returned even when text.res has no line for them.
    GearNotice.Reason.CLUTCH, GearNotice.Reason.UNSUPPORTED -> this
}
