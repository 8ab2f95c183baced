/*
 * Defines the three drive levels. Each level maps to a packing integer, a storage string and a
 * label resource, and can be looked up again from the integer or the string.
 */
package io.elvero.enginesimulator.cockpit

import androidx.annotation.StringRes
import io.elvero.enginesimulator.R

/**
 * 3 級驅動強度(COMFORT/SPORT/SPORT+),用於油門、變速與煞車軸(閥門軸另見 [ValveLevel])。
 * [wire] 為打包用整數,[storageId] 為持久化鍵。
 */
enum class DriveLevel(val wire: Int, val storageId: String, @param:StringRes val labelRes: Int) {
    /**
     * Wire values 0..2 fit the one byte each axis gets in DriveAxes.packed. For example,
     * SPORT_PLUS as brake packs to 2 shl 24 = 33554432.
     */
    COMFORT(0, "comfort", R.string.drive_mode_comfort),
    SPORT(1, "sport", R.string.drive_mode_sport),
    SPORT_PLUS(2, "sport-plus", R.string.drive_mode_sport_plus),
    ;

    companion object {
        /** 整數 wire → 等級;未知值 throw NoSuchElementException。 */
        fun fromWire(wire: Int): DriveLevel = entries.first { it.wire == wire }

        /**
         * 持久化鍵 [storageId] → 等級;未知鍵回 null。
         */
        fun fromStorage(id: String): DriveLevel? = entries.firstOrNull { it.storageId == id }
    }
}
