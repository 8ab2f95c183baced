/*
 * JniGateway.readView creates this holder for each call, and the native library fills it with one
 * session's cockpit readings: engine speed, pedals, gauges, lamps, selections and gear state. It
 * is handed back only when that fill reports success.
 */
package io.elvero.enginesimulator.core

class NativeCockpitView {
    @JvmField var revision = 0L
    @JvmField var rpm = 0.0
    @JvmField var displayRpm = 0.0
    @JvmField var throttle = 0.0
    @JvmField var clutch = 0.0
    @JvmField var brake = 0.0
    @JvmField var clutchPedal = 0.0
    @JvmField var clutchPedalVisible = false
    @JvmField var running = false
    @JvmField var crackleReady = false
    @JvmField var modeSweepReady = false
    @JvmField var popSoundOn = false
    @JvmField var ignitionCranking = false
    @JvmField var autoClutch = false
    @JvmField var clutchReady = false
    @JvmField var clutchBiteStart = 0.0
    @JvmField var clutchBiteOpen = 0.0
    /**
     * Starts as NaN rather than 0, so a speed the native side leaves unwritten cannot be mistaken
     * for standing still.
     */
    @JvmField var speedKph = Double.NaN
    @JvmField var telltales = 0
    @JvmField var telltalesBlink = 0
    @JvmField var ledLit = 0
    @JvmField var ledBlink = false
    @JvmField var shiftLampsLit = 0
    @JvmField var shiftLampsBlink = false
    @JvmField var ledMode = 0
    @JvmField var coolantLevel = 0
    @JvmField var coolantNeedle = 0.0
    @JvmField var coolantDisplay = 0.0
    /**
     * These selection and gear fields start at -1, a value no index counted from 0 can take, so an
     * unfilled field never reads as index 0.
     */
    @JvmField var engine = -1
    @JvmField var transmission = -1
    @JvmField var transmissionKind = -1
    @JvmField var exhaust = -1
    @JvmField var tune = -1
    @JvmField var clutchMode = -1
    @JvmField var gear = -1
    @JvmField var driveGear = -1
    @JvmField var labelDriveNumber = 0
    @JvmField var labelGear = -1
    @JvmField var phase = -1
    @JvmField var detail = -1
    @JvmField var fuelCut = -1
    @JvmField var assistPhase = -1
    @JvmField var driveThrottle = 0
    @JvmField var driveShift = 0
    @JvmField var driveValve = 0
    @JvmField var driveBrake = 0
    @JvmField var tachLabelStepRpm = 0.0
    @JvmField var needleDeg = 0.0
    @JvmField var speedNeedleDeg = 0.0
    @JvmField var launchMarkDeg = 0.0
    @JvmField var launchCeilingRpm = 0.0
    @JvmField var launchCue = 0
    @JvmField var launchPhase = 0
    @JvmField var tachScaleMax = 0.0
    @JvmField var speedScaleMax = 0.0
    @JvmField var tachRedlineRpm = 0.0
    @JvmField var tachRedFromDeg = 0.0
    @JvmField var audibleValvePart = 0
    @JvmField var audibleCrackleMap = 0
}
