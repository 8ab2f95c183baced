/*
 * Fixed design values for the throttle lever: two grab insets, a scale factor, and the seated
 * well's border colour and layered shadow.
 */
package io.elvero.enginesimulator.design

/**
 * The throttle lever.
 */
object DTLever {
    const val GRAB_INSET = 6.0
    const val GRAB_INSET_LARGE = 10.0
    const val LARGE_SCALE = 1.2

    // Seated well + knob.
    val seatedBorder = DTColor(0xFFE9D9)
    /**
     * Three layers: a drop shadow 6 down with blur 10, an unblurred ring spread 3 wide, and an
     * inset highlight 1 down.
     */
    val seatedShadow: List<DTShadow> = listOf(
        DTShadow(0.0, 6.0, 10.0, 0.0, DTColor(0x000000, 187)),
        DTShadow(0.0, 0.0, 0.0, 3.0, DTColor(0xFFD4B8)),
        DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), inset = true),
    )
}
