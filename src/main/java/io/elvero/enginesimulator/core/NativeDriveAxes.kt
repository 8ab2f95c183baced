/*
 * Four integer axes passed to and returned from driveModeAxes.
 */
package io.elvero.enginesimulator.core

class NativeDriveAxes {
    @JvmField var throttle = 0
    @JvmField var shift = 0
    @JvmField var valve = 0
    @JvmField var brake = 0
}
