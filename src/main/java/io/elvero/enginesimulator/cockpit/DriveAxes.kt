package io.elvero.enginesimulator.cockpit

/**
 * 四軸驅動模式狀態(油門 / 變速 / 閥門 / 煞車);煞車軸預設 COMFORT。
 * `wire` 值由 [packed] 打包成單一 int。
 */
data class DriveAxes(
    val throttle: DriveLevel,
    val shift: DriveLevel,
    val valve: ValveLevel,
    val brake: DriveLevel = DriveLevel.COMFORT,
) {
    /**
     * 編碼為 int:油門在最低位元組,變速左移 8、閥門左移 16、煞車左移 24。
     */
    fun packed(): Int =
        throttle.wire or (shift.wire shl 8) or (valve.wire shl 16) or (brake.wire shl 24)

    /**
     * Equal to DriveAxes built with three COMFORT arguments, because brake defaults to COMFORT.
     */
    companion object {
        /** 四軸皆 COMFORT 的預設狀態。 */
        val COMFORT: DriveAxes = DriveAxes(DriveLevel.COMFORT, DriveLevel.COMFORT, ValveLevel.COMFORT, DriveLevel.COMFORT)
    }
}
