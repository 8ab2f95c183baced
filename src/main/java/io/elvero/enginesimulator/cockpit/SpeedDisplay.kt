package io.elvero.enginesimulator.cockpit

import kotlin.math.roundToLong

/**
 * Display-only speed text for the cockpit speedometer.
 */
object SpeedDisplay {
    /** The gauge cap. */
    const val MAX_KPH: Long = 999

    /** `"<n> km/h"` for a simulated speed (rounded, clamped to [0, [MAX_KPH]]); `"—"` for a
     *  missing (null or NaN) one. */
    fun format(kph: Double?): String = if (kph == null || kph.isNaN()) "—"
    else "${kph.roundToLong().coerceIn(0, MAX_KPH)} km/h"

    /** The speed readout: blank (`null`) while the engine is off or the reading is null, else [format]. */
    fun text(running: Boolean, kph: Double?): String? = if (!running || kph == null) null else format(kph)
}
