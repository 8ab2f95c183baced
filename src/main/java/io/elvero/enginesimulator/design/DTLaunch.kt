package io.elvero.enginesimulator.design

/** The launch surface: the vibration lamp and the mission tip. */
object DTLaunch {
    const val LAMP_OPACITY = 0.55

    // Mission tip geometry and opacities.
    const val MARK_BASE_RADIUS = 74.0
    /**
     * The tip radius is 4 inside the base radius (70 vs 74), so the mark points inward.
     */
    const val MARK_TIP_RADIUS = 70.0
    const val MARK_HALF_BASE = 2.0
    const val MARK_READY_OPACITY = 0.6
    const val MARK_STAGED_OPACITY = 1.0

    val fill = DTColor(0xF2B544)
}
