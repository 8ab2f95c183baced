package io.elvero.enginesimulator.design

/**
 * Viewport + motion predicates for one responsive patch. A `null` predicate places no
 * constraint.
 */
data class DTMedia(
    val minWidth: Double? = null,
    val maxWidth: Double? = null,
    val minHeight: Double? = null,
    val maxHeight: Double? = null,
    val reducedMotion: Boolean? = null,
) {
    /** True when these predicates hold at [widthDp], [heightDp], [reduceMotion]. */
    fun matches(widthDp: Double, heightDp: Double, reduceMotion: Boolean = false): Boolean =
        (minWidth == null || widthDp >= minWidth) &&
            (maxWidth == null || widthDp <= maxWidth) &&
            (minHeight == null || heightDp >= minHeight) &&
            (maxHeight == null || heightDp <= maxHeight) &&
            (reducedMotion == null || reducedMotion == reduceMotion)
}
