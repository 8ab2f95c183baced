/*
 * Lists the keyboard commands and links the three pedal commands to their cockpit pedals.
 */
package io.elvero.enginesimulator.input

import io.elvero.enginesimulator.cockpit.Pedal

enum class KeyboardCommand {
    THROTTLE, BRAKE, CLUTCH, IGNITION, GEAR_UP, GEAR_DOWN, NEUTRAL, SETTINGS, INSPECT,
    ESCAPE, LEFT, RIGHT, UP, DOWN, ZOOM_IN, ZOOM_OUT;

    /**
     * Returns null for every command except THROTTLE, BRAKE and CLUTCH.
     */
    val pedal: Pedal? get() = when (this) {
        THROTTLE -> Pedal.THROTTLE
        BRAKE -> Pedal.BRAKE
        CLUTCH -> Pedal.CLUTCH
        else -> null
    }
}
