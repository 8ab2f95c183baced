package io.elvero.enginesimulator.design

/**
 * One responsive contract field: the base value plus ordered patches.
 */
data class DTResponsive<T>(
    val base: T,
    val variants: List<DTVariant<T>>,
) {
    /**
     * Pure resolver: among the patches whose predicates all hold at ([widthDp], [heightDp],
     * [reduceMotion]), the last listed wins, else [base].
     */
    fun resolve(widthDp: Double, heightDp: Double, reduceMotion: Boolean = false): T =
        variants.lastOrNull { it.media.matches(widthDp, heightDp, reduceMotion) }?.value ?: base
}
