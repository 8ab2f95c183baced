/*
 * Holds twenty integer operation codes numbered 1 through 20 with no gaps or repeats; since only
 * the numbers reach native code, each value must keep meaning the same action there.
 */
package io.elvero.enginesimulator.core

/** Operation codes passed to native code. */
internal object NativeOperation {
    /**
     * Numbering starts at 1, so no operation here uses 0.
     */
    const val SET_ENGINE = 1
    const val SET_TRANSMISSION = 2
    const val SET_EXHAUST = 3
    const val SET_TUNE = 4
    const val SET_POP_SOUND = 5
    const val SET_CLUTCH_MODE = 6
    const val TOGGLE_IGNITION = 7
    const val SET_THROTTLE = 8
    const val SET_BRAKE = 9
    const val SET_CLUTCH_PEDAL = 10
    const val RELEASE_PEDALS = 11
    const val REQUEST_GEAR = 12
    const val NUDGE_GEAR = 13
    const val SETTLE_CONTROLS = 14
    const val RELEASE_CLUTCH_PEDAL = 15
    const val SET_DRIVE_AXES = 16
    const val ARM_STANDSTILL_BLIP = 17
    const val CANCEL_LAUNCH = 18
    const val RESTART_DENIAL = 19
    const val CANCEL_CLUTCH_PEDAL = 20
}
