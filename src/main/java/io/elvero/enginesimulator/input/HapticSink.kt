/*
 * Single-method callback that receives a haptic action to play.
 */
package io.elvero.enginesimulator.input

fun interface HapticSink {
    fun play(action: HapticAction)
}
