/*
 * Holds the paused and hidden flags for one frame as a value.
 */
package io.elvero.enginesimulator.core

data class FrameFlags(val paused: Boolean, val hidden: Boolean)
