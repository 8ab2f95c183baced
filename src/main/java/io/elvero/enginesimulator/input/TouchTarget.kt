package io.elvero.enginesimulator.input

import io.elvero.enginesimulator.cockpit.Pedal

/** Stable identity of every touch-sensitive element the way views publish hit regions. */
sealed interface TouchTarget {
    // Floor pedals; several may be held at once.
    data class PedalTarget(val pedal: Pedal) : TouchTarget

    // Hand shifter: a held drag pointer grabs the knob; gears are tap targets.
    data object GateKnob : TouchTarget
    /**
     * Gear taps are separate from the knob, so selecting a gear never starts a drag.
     */
    data class Gear(val id: Int) : TouchTarget

    // Shift paddles.
    data class Paddle(val direction: Int) : TouchTarget

    // Control cluster.
    data object Ignition : TouchTarget
    data object Settings : TouchTarget
    data object Inspect : TouchTarget
    data object ViewToggle : TouchTarget
    data object DriveMode : TouchTarget
    data object SlowView : TouchTarget
    data object SeeThrough : TouchTarget
    data class ViewChip(val preset: Int) : TouchTarget

    /**
     * This decides whether began captures the pointer as a drag or as a tap. Any new held control
     * must be listed here.
     */
    val isDrag: Boolean get() = this is PedalTarget || this == GateKnob
}
