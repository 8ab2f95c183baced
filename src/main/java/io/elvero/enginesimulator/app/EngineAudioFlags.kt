/*
 * Groups three audio flags; any one being true makes silenced true.
 */
package io.elvero.enginesimulator.app

data class EngineAudioFlags(
    val muted: Boolean,
    val paused: Boolean,
    val hidden: Boolean,
) {
    val silenced: Boolean get() = muted || paused || hidden
}
