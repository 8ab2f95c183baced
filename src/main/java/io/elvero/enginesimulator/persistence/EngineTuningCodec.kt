/*
 * Converts per-engine tunings between stored JSON text and EngineTunings, keeping only engines
 * whose normalized tuning differs from the catalog default. parse reads each entry into a
 * NativeEngineTuning, where choice names become list indices and numbers stay raw, and then passes
 * it through catalog.normalizeTuning. serialize normalizes again, skips defaults, turns indices
 * back into names and writes schema version 3. Numbers go through jsNumber so they print as
 * JavaScript would print them.
 */
package io.elvero.enginesimulator.persistence

import io.elvero.enginesimulator.core.EscoreCatalog
import io.elvero.enginesimulator.core.NativeEngineTuning
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

object EngineTuningCodec {
    const val KEY = "engine-simulator-engine-tuning-v1"
    const val SCHEMA_VERSION = 3

    /**
     * JSON numbers arrive as Double, so the versions are compared as 1.0, 2.0 and 3.0.
     */
    private val READABLE_VERSIONS = listOf(1.0, 2.0, SCHEMA_VERSION.toDouble())
    private val INDUCTIONS = listOf("none", "turbo", "supercharger")
    private val BLOWOFFS = listOf("off", "release", "flutter")
    private val CRACKLE_MAPS = listOf("stock", "burble", "crackle")
    private val VALVES = listOf("stock", "valved")

    fun parse(text: String?, catalog: EscoreCatalog): EngineTunings {
        if (text.isNullOrEmpty()) return EngineTunings.EMPTY
        val root = StrictJson.parse(text) as? StrictJson.Value.Obj ?: return EngineTunings.EMPTY
        val version = (root["version"] as? StrictJson.Value.Num)?.value
        val byEngine = root["byEngine"] as? StrictJson.Value.Obj
        // A missing or non-numeric version is null, which is never in the list, so bad input of
        // any of these kinds gives an empty result instead of an error.
        if (version !in READABLE_VERSIONS || byEngine == null) return EngineTunings.EMPTY
        // Versions 1 and 2 are read with this flag set.
        val predatesCrackle = version != SCHEMA_VERSION.toDouble()
        var result = EngineTunings.EMPTY
        for ((key, entry) in byEngine.fields) {
            // Keys the catalog does not recognise are dropped silently.
            val engine = catalog.engineForKey(key) ?: continue
            val tuning = catalog.normalizeTuning(engine.id, rawTuning(entry, predatesCrackle = predatesCrackle))
            // Default tunings are never stored, so the result holds only engines with real
            // changes.
            if (tuning != catalog.defaultTuning(engine.id)) result = result.with(engine.id, tuning)
        }
        return result
    }

    fun serialize(tunings: EngineTunings, catalog: EscoreCatalog): String {
        val records = tunings.entries.mapNotNull { (engineId, raw) ->
            val tuning = catalog.normalizeTuning(engineId, raw.toNative())
            if (tuning == catalog.defaultTuning(engineId)) return@mapNotNull null
            val key = catalog.engines[engineId].key
            "\"" + key + "\":{" +
                "\"induction\":\"" + name(tuning.induction, INDUCTIONS) + "\"," +
                "\"boost\":" + jsNumber(tuning.boost) + "," +
                "\"intakeLevel\":" + jsNumber(tuning.intakeLevel) + "," +
                "\"blowoff\":\"" + name(tuning.blowoff, BLOWOFFS) + "\"," +
                "\"crackleMap\":\"" + name(tuning.crackleMap, CRACKLE_MAPS) + "\"," +
                "\"valve\":\"" + name(tuning.valve, VALVES) + "\"" +
                "}"
        }
        return "{\"version\":$SCHEMA_VERSION,\"byEngine\":{${records.joinToString(",")}}}"
    }

    /** Formats a number the way JavaScript's number-to-string conversion does. */
    fun jsNumber(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return "null"
        if (value == 0.0) return "0"
        if (value < 0.0) return "-" + jsNumber(-value)
        // Shortest decimal that still reads back as the same double
        var decimal = BigDecimal(value)
        // Every double reads back exactly with 17 significant digits, so the loop always stops.
        // For example, BigDecimal(0.1) is 0.1000000000000000055…, and at precision 1 it rounds to
        // 0.1, which parses back to the same double.
        for (precision in 1 until 18) {
            val rounded = decimal.round(MathContext(precision, RoundingMode.HALF_EVEN))
            if (rounded.toString().toDouble() == value) {
                decimal = rounded
                break
            }
        }
        val stripped = decimal.stripTrailingZeros()
        var digits = stripped.unscaledValue().toString()
        val length = digits.length
        // pointPosition counts the digits before the decimal point. For 1.5, the digits are "15"
        // with scale 1, which gives 1 and "1.5". For 120, the digits are "12" with scale -1, which
        // gives 3 and "120". For 0.001, the digits are "1" with scale 3, which gives -2 and
        // "0.001".
        val pointPosition = length - stripped.scale()
        if (length <= pointPosition && pointPosition < 22) {
            return digits + "0".repeat(pointPosition - length)
        }
        if (pointPosition in 1 until 22) {
            return digits.substring(0, pointPosition) + "." + digits.substring(pointPosition)
        }
        if (pointPosition in -5 until 1) {
            return "0." + "0".repeat(-pointPosition) + digits
        }
        // Reached when pointPosition is 22 or more, or -6 or less. For 1e21, the digits are "1"
        // and pointPosition is 22, so the exponent is 21 and the output is "1e+21".
        val exponent = pointPosition - 1
        if (length != 1) {
            digits = digits.substring(0, 1) + "." + digits.substring(1)
        }
        return digits + "e" + (if (exponent >= 0) "+" else "-") + abs(exponent)
    }

    /**
     * Levels other than 1 and 2, including negative ones, map to 0.0.
     */
    fun intakeValue(level: Int): Double = when (level) {
        1 -> 0.5
        2 -> 1.0
        else -> 0.0
    }

    private fun rawTuning(value: StrictJson.Value?, predatesCrackle: Boolean): NativeEngineTuning {
        val obj = value as? StrictJson.Value.Obj
        return NativeEngineTuning().apply {
            induction = listedIndex(obj, "induction", INDUCTIONS)
            boost = numberValue(obj, "boost")
            intakeLevel = numberValue(obj, "intakeLevel")
            blowoff = listedIndex(obj, "blowoff", BLOWOFFS)
            val level = listedIndex(obj, "crackleMap", CRACKLE_MAPS)
            // When the data predates version 3, a stock crackle map is stored as -1, the same
            // value an absent or unknown name gets.
            crackleMap = if (predatesCrackle && level == 0) -1 else level
            valve = listedIndex(obj, "valve", VALVES)
        }
    }

    /**
     * Returns -1 when the field is missing, is not a string, or names no entry in the list.
     */
    private fun listedIndex(obj: StrictJson.Value.Obj?, field: String, allowed: List<String>) =
        ((obj?.get(field) as? StrictJson.Value.Str)?.value)?.let(allowed::indexOf) ?: -1

    /**
     * NaN marks a missing or non-numeric field.
     */
    private fun numberValue(obj: StrictJson.Value.Obj?, field: String) =
        (obj?.get(field) as? StrictJson.Value.Num)?.value ?: Double.NaN

    /**
     * An index outside the list, such as -1, is written as the list's first name.
     */
    private fun name(value: Int, allowed: List<String>) = allowed.getOrElse(value) { allowed[0] }
}
