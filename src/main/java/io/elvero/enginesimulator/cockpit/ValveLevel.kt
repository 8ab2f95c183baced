package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.R

/**
 * The exhaust-valve operating levels this app can drive, shown as labeled positions.
 *
 * Carries two identifiers that must never be conflated: [wire] is the native valve-mode byte, and
 * [storageId] is the persistence id.
 */
enum class ValveLevel(val wire: Int, val storageId: String, val labelRes: Int) {
    /**
     * Wire bytes do not follow declaration order (QUIET is declared first but is 3), so an ordinal
     * is never the wire value.
     */
    QUIET(3, "quiet", R.string.drive_level_quiet),
    COMFORT(0, "comfort", R.string.drive_mode_comfort),
    SPORT(1, "sport", R.string.drive_mode_sport),
    SPORT_PLUS(2, "sport-plus", R.string.drive_mode_sport_plus),
    ;

    /**
     * fromWire throws NoSuchElementException for an unknown byte. Changing a storageId makes saved
     * values decode to null.
     */
    companion object {
        /** Level by native wire id; throws for an unknown byte. */
        fun fromWire(wire: Int): ValveLevel = entries.first { it.wire == wire }

        /** Persistence decode: null for any id this build does not understand. */
        fun fromStorage(id: String): ValveLevel? = entries.firstOrNull { it.storageId == id }
    }
}
