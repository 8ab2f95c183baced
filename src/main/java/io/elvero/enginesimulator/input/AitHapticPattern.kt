package io.elvero.enginesimulator.input

/** Haptic pattern names that a [HapticAction] resolves to. */
enum class AitHapticPattern {
    /**
     * AndroidHapticSink.beatsFor turns each name into feedback constants per SDK level.
     */
    TICK_WEAK, BASIC_WEAK, TICK_MEDIUM, BASIC_MEDIUM, SOFT_MEDIUM, ERROR, WIGGLE,
}
