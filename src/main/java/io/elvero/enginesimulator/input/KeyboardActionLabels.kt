/*
 * Maps each keyboard command to the string resource used as its label.
 */
package io.elvero.enginesimulator.input

import androidx.annotation.StringRes
import io.elvero.enginesimulator.R

/**
 * The when has no else branch, so adding a KeyboardCommand entry breaks compilation until a label
 * is added here; several commands reuse pedal, gear-paddle, settings and stage accessibility
 * strings rather than keyboard-specific ones.
 */
@get:StringRes
val KeyboardCommand.labelRes: Int
    get() = when (this) {
        KeyboardCommand.THROTTLE -> R.string.pedal_throttle
        KeyboardCommand.BRAKE -> R.string.pedal_brake
        KeyboardCommand.CLUTCH -> R.string.pedal_clutch
        KeyboardCommand.IGNITION -> R.string.keyboard_ignition
        KeyboardCommand.GEAR_UP -> R.string.gear_paddle_up
        KeyboardCommand.GEAR_DOWN -> R.string.gear_paddle_down
        KeyboardCommand.NEUTRAL -> R.string.keyboard_neutral
        KeyboardCommand.SETTINGS -> R.string.settings_title
        KeyboardCommand.INSPECT -> R.string.stage_a11y_expand
        KeyboardCommand.ESCAPE -> R.string.stage_a11y_close
        KeyboardCommand.LEFT -> R.string.keyboard_left
        KeyboardCommand.RIGHT -> R.string.keyboard_right
        KeyboardCommand.UP -> R.string.keyboard_up
        KeyboardCommand.DOWN -> R.string.keyboard_down
        KeyboardCommand.ZOOM_IN -> R.string.stage_a11y_zoom_in
        KeyboardCommand.ZOOM_OUT -> R.string.stage_a11y_zoom_out
    }
