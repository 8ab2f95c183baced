/*
 * Wraps one native simulation session, identified by a nonzero token, behind typed Kotlin calls.
 * Each operation first passes checkedToken, which requires the thread that opened the session and
 * a token not yet cleared by close. It then forwards to the NativeGateway, mostly as a numbered
 * command with an int or double argument. Sessions come only from the companion: openNative
 * enforces the Android main thread and binds the session to it, and open returns null when the
 * gateway cannot create one. After close, every call except close itself throws
 * IllegalStateException.
 */
package io.elvero.enginesimulator.core

import android.os.Looper
import io.elvero.enginesimulator.cockpit.DriveAxes

/**
 * token becomes 0 once closed, and owner is fixed at construction as the only thread allowed to
 * use or close the session.
 */
class EscoreSession private constructor(
    private val native: NativeGateway,
    private var token: Long,
    private val owner: Thread
) : AutoCloseable {

    /**
     * Throws IllegalStateException for a foreign thread first, then for a closed session, so the
     * thread check wins when both apply.
     */
    private fun checkedToken(): Long {
        check(Thread.currentThread() === owner) {
            "escore session called from another thread"
        }
        return checkNotNull(token.takeIf { it != 0L }) { "escore session is closed" }
    }

    val lastError: Int
        get() = native.lastError(checkedToken())

    val revision: Long
        get() = native.revision(checkedToken())

    /**
     * Runs [block] with the live session token.
     */
    internal fun <T> withNativeToken(block: (Long) -> T): T = block(checkedToken())

    fun setEngine(engine: Int) {
        native.command(checkedToken(), NativeOperation.SET_ENGINE, engine)
    }

    fun setTransmission(transmission: Int) {
        native.command(checkedToken(), NativeOperation.SET_TRANSMISSION, transmission)
    }

    fun setExhaust(exhaust: Int) {
        native.command(checkedToken(), NativeOperation.SET_EXHAUST, exhaust)
    }

    fun setSoundTune(tune: Int) {
        native.command(checkedToken(), NativeOperation.SET_TUNE, tune)
    }

    fun setPopSound(on: Boolean) {
        native.command(checkedToken(), NativeOperation.SET_POP_SOUND, if (on) 1 else 0)
    }

    fun setClutchMode(mode: Int) {
        native.command(checkedToken(), NativeOperation.SET_CLUTCH_MODE, mode)
    }

    /**
     * A nonzero native result is reported as true, and armStandstillBlip and cancelLaunch use the
     * same mapping.
     */
    fun toggleIgnition(): Boolean = native.command(checkedToken(), NativeOperation.TOGGLE_IGNITION) != 0

    fun setThrottle(value: Double) {
        native.command(checkedToken(), NativeOperation.SET_THROTTLE, 0, value)
    }

    fun setBrake(value: Double) {
        native.command(checkedToken(), NativeOperation.SET_BRAKE, 0, value)
    }

    fun setClutchPedal(value: Double) {
        native.command(checkedToken(), NativeOperation.SET_CLUTCH_PEDAL, 0, value)
    }

    fun releasePedals() {
        native.command(checkedToken(), NativeOperation.RELEASE_PEDALS)
    }

    fun releaseClutchPedal() {
        native.command(checkedToken(), NativeOperation.RELEASE_CLUTCH_PEDAL)
    }

    fun cancelClutchPedal() {
        native.command(checkedToken(), NativeOperation.CANCEL_CLUTCH_PEDAL)
    }

    fun setDriveAxes(axes: DriveAxes) {
        // The whole axes value travels as the single int produced by DriveAxes.packed.
        native.command(checkedToken(), NativeOperation.SET_DRIVE_AXES, axes.packed())
    }

    fun armStandstillBlip(): Boolean = native.command(checkedToken(), NativeOperation.ARM_STANDSTILL_BLIP) != 0

    fun cancelLaunch(): Boolean = native.command(checkedToken(), NativeOperation.CANCEL_LAUNCH) != 0

    fun setEngineTuning(tuning: NativeEngineTuning?) {
        native.setEngineTuning(checkedToken(), tuning?.copyTuning())
    }

    fun seedPopEntropy(entropy: Long) {
        native.seedPopEntropy(checkedToken(), entropy)
    }

    /**
     * Only the two known denial codes pass through, and any other native result throws
     * IllegalStateException instead of reaching callers.
     */
    fun restartDenial(): Int =
        when (val code = native.command(checkedToken(), NativeOperation.RESTART_DENIAL)) {
            NativeAbi.RESTART_DENIAL_NONE, NativeAbi.RESTART_DENIAL_CLUTCH -> code
            else -> error("unknown escore restart denial $code")
        }

    fun requestGear(gear: Int): Int = native.command(checkedToken(), NativeOperation.REQUEST_GEAR, gear)

    fun nudgeGear(direction: Int): Int = native.command(checkedToken(), NativeOperation.NUDGE_GEAR, direction)

    fun settleControls() {
        native.command(checkedToken(), NativeOperation.SETTLE_CONTROLS)
    }

    fun gateLayout(width: Double, height: Double): NativeGateLayout? =
        native.gateLayout(checkedToken(), width, height)

    fun gateBegin(): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.BEGIN)

    fun gateMove(x: Double, y: Double): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.MOVE, x, y)

    fun gateEnd(): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.END)

    fun gateCancel(): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.CANCEL)

    fun gateKey(key: Int): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.KEY, 0.0, 0.0, key)

    fun gateKnob(): NativeGateKnob =
        native.gate(checkedToken(), GateOperation.KNOB)

    fun frame(deltaSeconds: Double, paused: Boolean, hidden: Boolean) {
        // The token is read once and shared by the native frame step and the SimClockTrace record
        // that follows it.
        val currentToken = checkedToken()
        native.frame(currentToken, deltaSeconds, paused, hidden)
        SimClockTrace.frame(currentToken)
    }

    fun readView(): NativeCockpitView? = native.readView(checkedToken())

    /**
     * Calling close again is a no-op, but only on the owner thread. The token is zeroed after
     * destroySession, so later calls fail the closed check.
     */
    override fun close() {
        check(Thread.currentThread() === owner) {
            "escore session closed from another thread"
        }
        val value = token
        if (value == 0L) return
        native.destroySession(value)
        token = 0
    }

    companion object {
        fun openNative(): EscoreSession? {
            // Throws unless running on the main looper, which means the session's owner is always
            // the main thread.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "escore session requires Android main thread"
            }
            return open(JniGateway())
        }

        /**
         * A zero token from createSession means no session and is reported as null, and the
         * calling thread becomes the owner.
         */
        internal fun open(native: NativeGateway): EscoreSession? {
            val token = native.createSession()
            if (token == 0L) return null
            return EscoreSession(native, token, Thread.currentThread())
        }
    }
}
