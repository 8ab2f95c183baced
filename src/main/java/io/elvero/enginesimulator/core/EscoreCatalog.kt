/*
 * Reads the engine and transmission catalogs from the native escore gateway once, at construction.
 * It checks the API version, positive counts, ids matching indices, non-empty unique keys and key
 * round-trips, and throws IllegalArgumentException on any mismatch. Because each list index equals
 * its id, ids returned by native calls are resolved with getOrNull. The remaining methods convert
 * DriveAxes and EngineTuning to and from native structs, forward them to the gateway, and throw
 * when it returns null.
 */
package io.elvero.enginesimulator.core

import io.elvero.enginesimulator.cockpit.DriveAxes
import io.elvero.enginesimulator.cockpit.DriveLevel
import io.elvero.enginesimulator.cockpit.DriveModeId
import io.elvero.enginesimulator.cockpit.ValveLevel
import io.elvero.enginesimulator.persistence.EngineTuning
import io.elvero.enginesimulator.persistence.LastConfirmedEngineCodec
import io.elvero.enginesimulator.persistence.TuningRows

class EscoreCatalog(private val native: NativeGateway) {
    val engines: List<EngineDescriptor>
    val defaultEngine: EngineDescriptor
    val transmissions: List<TransmissionDescriptor>

    init {
        // Checked first so that no other native call runs against a mismatched ABI.
        require(native.apiVersion() == NativeAbi.API_VERSION) { "Unsupported escore C API version" }
        val engineCount = native.engineCount(); require(engineCount > 0)
        engines = (0 until engineCount).map { id ->
            val info = native.engineInfo(id) ?: throw IllegalArgumentException("Missing engine $id")
            // The key must map back to the same id, so engineForKey and engineInfo agree for every
            // engine.
            require(info.id == id && info.key.isNotEmpty()); require(native.engineFromKey(info.key) == id)
            EngineDescriptor(info.id, info.key, info.layout, info.cylinders, info.idleRpm, info.redlineRpm, info.tachScaleMax, info.tachRedFromRpm, info.aspiration)
        }
        require(engines.map { it.key }.toSet().size == engines.size)
        // An out-of-range default index gives null from getOrNull, so requireNotNull fails
        // construction.
        defaultEngine = requireNotNull(engines.getOrNull(native.defaultEngine()))
        val transmissionCount = native.transmissionCount(); require(transmissionCount > 0)
        transmissions = (0 until transmissionCount).map { id ->
            val info = native.transmissionInfo(id) ?: throw IllegalArgumentException("Missing transmission $id")
            // positionCount may be smaller than the positions array, and take keeps only that many
            // entries, e.g. count 3 of a size-8 array keeps the first 3.
            require(info.id == id && info.key.isNotEmpty()); require(info.positionCount in 0..info.positions.size)
            TransmissionDescriptor(info.id, info.key, info.kind, info.hasClutch, info.autoShift,
                info.maxDrive, info.positions.take(info.positionCount), info.defaultPosition)
        }
        require(transmissions.map { it.key }.toSet().size == transmissions.size)
    }

    /**
     * Any id the gateway returns outside 0 until engines.size, including a negative one, yields
     * null rather than an exception.
     */
    fun engineForKey(key: String): EngineDescriptor? = engines.getOrNull(native.engineFromKey(key))

    /**
     * True only when the native result is exactly 1; every other value counts as false.
     */
    fun needsReward(from: EngineDescriptor, to: EngineDescriptor): Boolean = native.engineSwitch(from.id, to.id) == 1

    /**
     * A null custom passes null to the native call; otherwise the four levels are sent as wire
     * values and the result is decoded back through each level's fromWire.
     */
    fun driveModeAxes(mode: DriveModeId, custom: DriveAxes?): DriveAxes =
        (native.driveModeAxes(mode.wire, custom?.let {
            NativeDriveAxes().apply { throttle = it.throttle.wire; shift = it.shift.wire; valve = it.valve.wire; brake = it.brake.wire }
        }) ?: throw IllegalArgumentException("escore rejected drive mode ${mode.wire}"))
            .let { DriveAxes(DriveLevel.fromWire(it.throttle), DriveLevel.fromWire(it.shift), ValveLevel.fromWire(it.valve), DriveLevel.fromWire(it.brake)) }

    fun clutchPedalAmount(finger: Double): Double = native.clutchPedalAmount(finger)

    fun defaultTuning(engine: Int): EngineTuning =
        native.defaultEngineTuning(engine)?.let(EngineTuning::from)
            ?: throw IllegalArgumentException("escore rejected engine $engine")

    fun normalizeTuning(engine: Int, raw: NativeEngineTuning): EngineTuning =
        native.normalizeEngineTuning(engine, raw)?.let(EngineTuning::from)
            ?: throw IllegalArgumentException("escore rejected engine $engine")

    fun tuningRows(engine: Int): TuningRows {
        val r = native.engineTuningRows(engine)
            ?: throw IllegalArgumentException("escore rejected engine $engine")
        // Each set bit in crackleChoices enables the crackle style with that index.
        val choices = (0 until 3).filter { r.crackleChoices and (1 shl it) != 0 }
        return TuningRows(
            r.charger, r.intake, r.crackleMap, r.valve,
            choices
        )
    }

    fun chargerLevelTuning(engine: Int, level: Int, tuning: EngineTuning): EngineTuning =
        native.chargerLevelTuning(engine, level, tuning.toNative())?.let(EngineTuning::from)
            ?: throw IllegalArgumentException("escore rejected $engine/$level")

    fun chargerLevelOf(engine: Int, tuning: EngineTuning): Int =
        native.chargerLevelOf(engine, tuning.toNative())

    fun intakeLevelOf(value: Double): Int = native.intakeLevelOf(value)

    /**
     * The codec receives every valid engine key plus the default key.
     */
    fun lastConfirmedEngineCodec(): LastConfirmedEngineCodec =
        LastConfirmedEngineCodec(
            engines.map { it.key }.toSet(),
            defaultEngine.key
        )

    companion object {
        fun fromNative(): EscoreCatalog = EscoreCatalog(JniGateway())
    }
}
