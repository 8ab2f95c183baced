/*
 * Bridges NativeGateway to the escore_jni native library, with each override forwarding its
 * arguments to a private external function of matching shape. Calls that return a structure first
 * allocate an empty holder, then let native code fill it. The holder is handed back only when the
 * native function reports success, and null is returned otherwise. Session calls take the Long
 * token that createSession returns, and destroySession takes that same token. Catalog, needle and
 * tuning helpers need no token.
 */
package io.elvero.enginesimulator.core

class JniGateway : NativeGateway {
    /**
     * The companion's init runs when JniGateway is first initialized, so a missing or unloadable
     * library surfaces as UnsatisfiedLinkError on that first use rather than at some later native
     * call.
     */
    companion object {
        // Loads the native core before any external function is called.
        init {
            System.loadLibrary("escore_jni")
        }
    }

    override fun apiVersion(): Int = nativeApiVersion()

    override fun coreVersion(): String = nativeCoreVersion()

    override fun engineCount(): Int = nativeEngineCount()

    /**
     * A fresh holder per call means callers never share a result object; if nativeEngineInfo
     * returns false, whatever it wrote into out is discarded and null comes back.
     */
    override fun engineInfo(engine: Int): NativeEngineInfo? {
        val out = NativeEngineInfo()
        return if (nativeEngineInfo(engine, out)) out else null
    }

    override fun engineFromKey(key: String): Int = nativeEngineFromKey(key)

    override fun defaultEngine(): Int = nativeDefaultEngine()

    override fun transmissionCount(): Int = nativeTransmissionCount()

    override fun transmissionInfo(transmission: Int): NativeTransmissionInfo? {
        val out = NativeTransmissionInfo()
        return if (nativeTransmissionInfo(transmission, out)) out else null
    }

    override fun exhaustKey(exhaust: Int): String = nativeExhaustKey(exhaust)

    override fun tuneKey(tune: Int): String = nativeTuneKey(tune)

    override fun engineSwitch(from: Int, to: Int): Int = nativeEngineSwitch(from, to)

    override fun needleAngle(rpm: Double, scaleMax: Double): Double =
        nativeNeedleAngle(rpm, scaleMax)

    override fun createSession(): Long = nativeCreateSession()

    override fun destroySession(token: Long) = nativeDestroySession(token)

    override fun lastError(token: Long): Int = nativeLastError(token)

    override fun revision(token: Long): Long = nativeRevision(token)

    override fun command(token: Long, operation: Int, intArg: Int, doubleArg: Double): Int =
        nativeCommand(token, operation, intArg, doubleArg)

    /**
     * Same fill-then-check pattern, with the session token and the given width and height as
     * inputs.
     */
    override fun gateLayout(token: Long, width: Double, height: Double): NativeGateLayout? {
        val out = NativeGateLayout()
        return if (nativeGateLayout(token, width, height, out)) out else null
    }

    override fun gate(
        token: Long,
        operation: Int,
        x: Double,
        y: Double,
        key: Int,
    ): NativeGateKnob {
        // No success flag comes back here, so the knob is always returned; if native code writes
        // nothing, its fields keep their defaults, such as actual and label at -1.
        val out = NativeGateKnob()
        nativeGate(token, operation, x, y, key, out)
        return out
    }

    override fun frame(token: Long, deltaSeconds: Double, paused: Boolean, hidden: Boolean) =
        nativeFrame(token, deltaSeconds, paused, hidden)

    override fun readView(token: Long): NativeCockpitView? {
        val out = NativeCockpitView()
        return if (nativeReadView(token, out)) out else null
    }

    /**
     * The native signature takes only primitives, so a null custom is flattened into hasCustom =
     * false with all four axes sent as 0; for example driveModeAxes(mode, null) passes (mode,
     * false, 0, 0, 0, 0, out).
     */
    override fun driveModeAxes(mode: Int, custom: NativeDriveAxes?): NativeDriveAxes? {
        val out = NativeDriveAxes()
        return if (
            nativeDriveModeAxes(
                mode,
                custom != null,
                custom?.throttle ?: 0,
                custom?.shift ?: 0,
                custom?.valve ?: 0,
                custom?.brake ?: 0,
                out,
            )
        ) out else null
    }

    override fun clutchPedalAmount(finger: Double): Double = nativeClutchPedalAmount(finger)

    override fun defaultEngineTuning(engine: Int): NativeEngineTuning? {
        val out = NativeEngineTuning()
        return if (nativeDefaultEngineTuning(engine, out)) out else null
    }

    override fun normalizeEngineTuning(engine: Int, raw: NativeEngineTuning?): NativeEngineTuning? {
        val out = NativeEngineTuning()
        return if (nativeNormalizeEngineTuning(engine, raw, out)) out else null
    }

    override fun engineTuningRows(engine: Int): NativeTuningRows? {
        val out = NativeTuningRows()
        return if (nativeEngineTuningRows(engine, out)) out else null
    }

    /**
     * nativeChargerLevelTuning leaves its result in the object it is given, so a copy is passed to
     * keep the caller's tuning unchanged; on failure the altered copy is dropped and null is
     * returned.
     */
    override fun chargerLevelTuning(engine: Int, level: Int, tuning: NativeEngineTuning): NativeEngineTuning? {
        val out = tuning.copyTuning()
        return if (nativeChargerLevelTuning(engine, level, out)) out else null
    }

    override fun chargerLevelOf(engine: Int, tuning: NativeEngineTuning): Int =
        nativeChargerLevelOf(engine, tuning)

    override fun intakeLevelOf(value: Double): Int = nativeIntakeLevelOf(value)

    /**
     * A null tuning is passed straight through to the native side.
     */
    override fun setEngineTuning(token: Long, tuning: NativeEngineTuning?) =
        nativeSetEngineTuning(token, tuning)

    override fun seedPopEntropy(token: Long, entropy: Long) = nativeSeedPopEntropy(token, entropy)

    /**
     * Each external must match a function exported or registered by escore_jni; a mismatch throws
     * UnsatisfiedLinkError only when that particular method is first called, not at class load.
     */
    private external fun nativeApiVersion(): Int
    private external fun nativeCoreVersion(): String
    private external fun nativeEngineCount(): Int
    private external fun nativeEngineInfo(engine: Int, out: NativeEngineInfo): Boolean
    private external fun nativeEngineFromKey(key: String): Int
    private external fun nativeDefaultEngine(): Int
    private external fun nativeTransmissionCount(): Int
    private external fun nativeTransmissionInfo(transmission: Int, out: NativeTransmissionInfo): Boolean
    private external fun nativeExhaustKey(exhaust: Int): String
    private external fun nativeTuneKey(tune: Int): String
    private external fun nativeEngineSwitch(from: Int, to: Int): Int
    private external fun nativeNeedleAngle(rpm: Double, scaleMax: Double): Double
    private external fun nativeCreateSession(): Long
    private external fun nativeDestroySession(token: Long)
    private external fun nativeLastError(token: Long): Int
    private external fun nativeRevision(token: Long): Long
    private external fun nativeCommand(token: Long, operation: Int, intArg: Int, doubleArg: Double): Int
    private external fun nativeGateLayout(token: Long, width: Double, height: Double, out: NativeGateLayout): Boolean
    private external fun nativeGate(
        token: Long,
        operation: Int,
        x: Double,
        y: Double,
        key: Int,
        out: NativeGateKnob,
    )

    private external fun nativeFrame(
        token: Long,
        deltaSeconds: Double,
        paused: Boolean,
        hidden: Boolean,
    )

    private external fun nativeReadView(token: Long, out: NativeCockpitView): Boolean

    private external fun nativeDriveModeAxes(
        mode: Int,
        hasCustom: Boolean,
        throttle: Int,
        shift: Int,
        valve: Int,
        brake: Int,
        out: NativeDriveAxes,
    ): Boolean

    private external fun nativeClutchPedalAmount(finger: Double): Double

    private external fun nativeDefaultEngineTuning(engine: Int, out: NativeEngineTuning): Boolean

    private external fun nativeNormalizeEngineTuning(
        engine: Int,
        raw: NativeEngineTuning?,
        out: NativeEngineTuning,
    ): Boolean

    private external fun nativeEngineTuningRows(engine: Int, out: NativeTuningRows): Boolean

    /**
     * The single object parameter carries the starting tuning in and the adjusted tuning out,
     * which the chargerLevelTuning wrapper relies on when it returns that same object.
     */
    private external fun nativeChargerLevelTuning(engine: Int, level: Int, inout: NativeEngineTuning): Boolean

    private external fun nativeChargerLevelOf(engine: Int, tuning: NativeEngineTuning): Int

    private external fun nativeIntakeLevelOf(value: Double): Int

    private external fun nativeSetEngineTuning(token: Long, tuning: NativeEngineTuning?)

    private external fun nativeSeedPopEntropy(token: Long, entropy: Long)
}
