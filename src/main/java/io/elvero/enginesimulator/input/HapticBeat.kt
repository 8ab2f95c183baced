/*
 * Records a haptic beat as a timestamp in milliseconds and an integer constant.
 */
package io.elvero.enginesimulator.input

data class HapticBeat(
    val atMs: Long,
    val constant: Int,
)
