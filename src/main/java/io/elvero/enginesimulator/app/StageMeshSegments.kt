/*
 * Groups parallel start, count and kind arrays; size is the length of starts.
 */
package io.elvero.enginesimulator.app

internal class StageMeshSegments(
    val starts: IntArray,
    val counts: IntArray,
    val kinds: IntArray,
    val first: Int,
) {
    val size get() = starts.size
}
