/*
 * Holds one immutable frame of cockpit state copied from the native view, for the instrument panel
 * to draw. The companion factory copies scalar fields across one-to-one, and groups the raw drive,
 * LED and dash-centre fields into `DriveAxes`, `LedBarState` and `DashMidState`. `discreteEquals`
 * then compares two snapshots on their slowly changing fields only, so a caller can skip
 * recomposition between frames that differ only in needle motion. Parameters with defaults can be
 * left out when a snapshot is built directly rather than through `from`.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.NativeCockpitView

/**
 * The generated data-class `equals` compares every property, including `revision`, `rpm` and
 * `needleDeg`, so two consecutive frames will rarely be equal under `==`; `discreteEquals` is the
 * comparison that ignores motion. Each trailing parameter has a default (zero, false, null,
 * `COMFORT` or `OFF`), so a direct construction needs only the leading block of fields.
 */
data class CockpitSnapshot(
    val revision: Long,
    val engine: Int,
    val transmission: Int,
    val transmissionKind: Int,
    val exhaust: Int,
    val tune: Int,
    val popSoundOn: Boolean,
    val clutchMode: Int,
    val autoClutch: Boolean,
    val clutchPedalVisible: Boolean,
    val running: Boolean,
    val ignitionCranking: Boolean,
    val rpm: Double,
    val displayRpm: Double,
    val throttle: Double,
    val brake: Double,
    val clutch: Double,
    val clutchReady: Boolean,
    val gear: Int,
    val driveGear: Int,
    val labelGear: Int,
    val labelDriveNumber: Int,
    val phase: Int,
    val detail: Int,
    val fuelCut: Int,
    val assistPhase: Int,
    val tachScaleMax: Double,
    val tachRedlineRpm: Double,
    val tachRedFromDeg: Double,
    val needleDeg: Double,
    val clutchPedal: Double = 0.0,
    val shiftLampsLit: Int = 0,
    val driveAxes: DriveAxes = DriveAxes.COMFORT,
    val modeSweepReady: Boolean = false,
    val shiftLampsBlink: Boolean = false,
    val launchPhase: Int = 0,
    val launchCue: Int = 0,
    val launchCeilingRpm: Double = 0.0,
    val launchMarkDeg: Double = 0.0,
    // Always null when built from the native view.
    val clutchBite: ClutchBite? = null,
    val speedKph: Double? = null,
    val led: LedBarState = LedBarState.OFF,
    val speedScaleMax: Double = 0.0,
    val speedNeedleDeg: Double = 0.0,
    val dashMid: DashMidState = DashMidState.OFF,
    val tachLabelStepRpm: Double = 0.0,
) {
    /**
     * Whether the two snaps need a recomposition, ignoring per-frame motion.
     *
     * **`rpm` / `displayRpm` / `needleDeg` / `revision` are EXCLUDED.** They
     * change every frame, so if any of them were part of the keys the whole
     * instrument panel would recompose every frame.
     *
     * While a launch is active (`launchPhase != 0`), `clutch`, `clutchPedal`
     * and `fuelCut` are ignored as well. Of `phase`, only the 9 and 10 edges
     * count. Fields not listed here are ignored too.
     */
    fun discreteEquals(other: CockpitSnapshot): Boolean {
        // Only this snapshot's `launchPhase` decides whether the clutch and fuel-cut checks are
        // skipped. This one-sidedness cannot change the result, because `launchPhase ==
        // other.launchPhase` is also required below. When the two phases differ, the result is
        // false either way.
        val launching = launchPhase != 0
        // `throttle` and `brake` are compared with exact `Double` equality, so any change in pedal
        // input, however small, counts as a discrete change. The two `phase` clauses only test
        // whether each side is in the stalled or stalling phase. For example, a move between two
        // other phase values leaves both clauses true and the snapshots equal, while a move into
        // stalling makes the second clause false. `detail`, `labelGear`, `shiftLampsLit`, `led`,
        // `dashMid` and the speed fields are not compared.
        return engine == other.engine &&
            transmission == other.transmission &&
            exhaust == other.exhaust &&
            tune == other.tune &&
            popSoundOn == other.popSoundOn &&
            clutchMode == other.clutchMode &&
            running == other.running &&
            gear == other.gear &&
            driveGear == other.driveGear &&
            throttle == other.throttle &&
            brake == other.brake &&
            (launching ||
                clutch == other.clutch &&
                clutchPedal == other.clutchPedal &&
                fuelCut == other.fuelCut) &&
            ignitionCranking == other.ignitionCranking &&
            assistPhase == other.assistPhase &&
            launchPhase == other.launchPhase &&
            (phase == CockpitPresentation.PHASE_STALLED) == (other.phase == CockpitPresentation.PHASE_STALLED) &&
            (phase == CockpitPresentation.PHASE_STALLING) == (other.phase == CockpitPresentation.PHASE_STALLING)
    }

    companion object {
        /**
         * Builds a snapshot by reading each native property once. The four drive-level wire values
         * are decoded through `DriveLevel.fromWire` and `ValveLevel.fromWire` into one
         * `DriveAxes`. The LED triple goes through `LedBarState.fromNative`, and the coolant and
         * telltale fields go through `DashMidState.fromNative`. `clutchBite` is not passed, so it
         * takes its default.
         */
        fun from(native: NativeCockpitView): CockpitSnapshot =
            CockpitSnapshot(
                revision = native.revision,
                engine = native.engine,
                transmission = native.transmission,
                transmissionKind = native.transmissionKind,
                exhaust = native.exhaust,
                tune = native.tune,
                popSoundOn = native.popSoundOn,
                clutchMode = native.clutchMode,
                autoClutch = native.autoClutch,
                clutchPedalVisible = native.clutchPedalVisible,
                running = native.running,
                ignitionCranking = native.ignitionCranking,
                rpm = native.rpm,
                displayRpm = native.displayRpm,
                throttle = native.throttle,
                brake = native.brake,
                clutch = native.clutch,
                clutchReady = native.clutchReady,
                gear = native.gear,
                driveGear = native.driveGear,
                labelGear = native.labelGear,
                labelDriveNumber = native.labelDriveNumber,
                phase = native.phase,
                detail = native.detail,
                fuelCut = native.fuelCut,
                assistPhase = native.assistPhase,
                tachScaleMax = native.tachScaleMax,
                tachRedlineRpm = native.tachRedlineRpm,
                tachRedFromDeg = native.tachRedFromDeg,
                needleDeg = native.needleDeg,
                clutchPedal = native.clutchPedal,
                shiftLampsLit = native.shiftLampsLit,
                driveAxes =
                    DriveAxes(
                        throttle = DriveLevel.fromWire(native.driveThrottle),
                        shift = DriveLevel.fromWire(native.driveShift),
                        valve = ValveLevel.fromWire(native.driveValve),
                        brake = DriveLevel.fromWire(native.driveBrake),
                    ),
                modeSweepReady = native.modeSweepReady,
                shiftLampsBlink = native.shiftLampsBlink,
                launchPhase = native.launchPhase,
                launchCue = native.launchCue,
                launchCeilingRpm = native.launchCeilingRpm,
                launchMarkDeg = native.launchMarkDeg,
                speedKph = native.speedKph,
                led = LedBarState.fromNative(native.ledLit, native.ledMode, native.ledBlink),
                speedScaleMax = native.speedScaleMax,
                speedNeedleDeg = native.speedNeedleDeg,
                dashMid =
                    DashMidState.fromNative(
                        coolantNeedle = native.coolantNeedle,
                        coolantLevel = native.coolantLevel,
                        telltalesOn = native.telltales,
                        telltalesBlink = native.telltalesBlink,
                    ),
                tachLabelStepRpm = native.tachLabelStepRpm,
            )
    }
}
