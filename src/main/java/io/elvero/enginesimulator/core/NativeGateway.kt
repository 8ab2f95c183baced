/*
 * Declares the contract that JniGateway implements on top of the native library. Ten calls take
 * the Long token from createSession and act on that session. The rest, such as catalog lookups,
 * needle angle and tuning helpers, take no token. In the shown implementation, methods returning a
 * nullable object give null when the native side reports failure.
 */
package io.elvero.enginesimulator.core

interface NativeGateway {
    fun apiVersion(): Int
    fun coreVersion(): String
    fun engineCount(): Int
    fun engineInfo(engine: Int): NativeEngineInfo?
    fun engineFromKey(key: String): Int
    fun defaultEngine(): Int
    fun transmissionCount(): Int
    fun transmissionInfo(transmission: Int): NativeTransmissionInfo?
    fun exhaustKey(exhaust: Int): String
    fun tuneKey(tune: Int): String
    fun engineSwitch(from: Int, to: Int): Int
    fun needleAngle(rpm: Double, scaleMax: Double): Double
    fun createSession(): Long
    fun destroySession(token: Long)
    fun lastError(token: Long): Int
    fun revision(token: Long): Long
    /**
     * Defaults for intArg and doubleArg are declared here because Kotlin overrides cannot
     * redeclare them, so callers going through this interface may omit unused arguments.
     */
    fun command(token: Long, operation: Int, intArg: Int = 0, doubleArg: Double = 0.0): Int
    fun gateLayout(token: Long, width: Double, height: Double): NativeGateLayout?
    fun gate(
        token: Long,
        operation: Int,
        x: Double = 0.0,
        y: Double = 0.0,
        key: Int = 0,
    ): NativeGateKnob
    fun frame(token: Long, deltaSeconds: Double, paused: Boolean, hidden: Boolean)
    fun readView(token: Long): NativeCockpitView?
    fun driveModeAxes(mode: Int, custom: NativeDriveAxes?): NativeDriveAxes?
    fun clutchPedalAmount(finger: Double): Double
    fun defaultEngineTuning(engine: Int): NativeEngineTuning?
    fun normalizeEngineTuning(engine: Int, raw: NativeEngineTuning?): NativeEngineTuning?
    fun engineTuningRows(engine: Int): NativeTuningRows?
    fun chargerLevelTuning(engine: Int, level: Int, tuning: NativeEngineTuning): NativeEngineTuning?
    fun chargerLevelOf(engine: Int, tuning: NativeEngineTuning): Int
    fun intakeLevelOf(value: Double): Int
    fun setEngineTuning(token: Long, tuning: NativeEngineTuning?)
    fun seedPopEntropy(token: Long, entropy: Long)
}
