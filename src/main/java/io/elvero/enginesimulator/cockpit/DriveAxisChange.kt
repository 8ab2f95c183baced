/*
 * Models one drive-axis edit as a value that produces an updated DriveAxes copy. Each variant
 * replaces only its own field, so a sequence of changes can be folded over an axes value, and a
 * later change to the same axis overrides an earlier one.
 */
package io.elvero.enginesimulator.cockpit

/**
 * 單一驅動軸變更事件(煞車 / 變速 / 油門 / 閥門四種)。
 */
sealed interface DriveAxisChange {
    /** 把此事件套到目前 [DriveAxes],回新 axes。 */
    fun applyTo(axes: DriveAxes): DriveAxes

    /** 煞車軸;套用時只改 axes.brake。 */
    data class Brake(val level: DriveLevel) : DriveAxisChange {
        override fun applyTo(axes: DriveAxes) = axes.copy(brake = level)
    }

    /** 變速軸;套用時只改 axes.shift。 */
    data class Shift(val level: DriveLevel) : DriveAxisChange {
        override fun applyTo(axes: DriveAxes) = axes.copy(shift = level)
    }

    /** 油門軸;套用時只改 axes.throttle。 */
    data class Throttle(val level: DriveLevel) : DriveAxisChange {
        override fun applyTo(axes: DriveAxes) = axes.copy(throttle = level)
    }

    /** 閥門軸;套用時只改 axes.valve。 */
    data class Valve(val level: ValveLevel) : DriveAxisChange {
        override fun applyTo(axes: DriveAxes) = axes.copy(valve = level)
    }
}
