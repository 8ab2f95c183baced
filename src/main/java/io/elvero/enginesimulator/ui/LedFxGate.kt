package io.elvero.enginesimulator.ui

/**
 * Blocks a cue once it arrives with `blink` set; every other cue still passes
 * until a later blinking cue takes its place.
 */
class LedFxGate {
    private var blockedCue: Int? = null

    fun allows(cueId: Int, blink: Boolean): Boolean {
        // Only one cue is held at a time, so a new blinking cue releases the previous one.
        if (blink) blockedCue = cueId
        return blockedCue != cueId
    }
}
