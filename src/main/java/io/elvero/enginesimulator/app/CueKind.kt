package io.elvero.enginesimulator.app

/**
 * A discrete interaction cue. [native] is the stable numeric id handed to the core's cue renderer.
 */
enum class CueKind(val native: Int) {
    /** Shift-lever clack. */
    LEVER_THUNK(0),
}
