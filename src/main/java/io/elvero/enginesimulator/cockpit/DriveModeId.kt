/*
 * Lists the four drive modes, each bundling its integer, label resource, haptic action and effect
 * spec. A mode switcher can cycle through them in declaration order with next().
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.input.HapticAction

/**
 * 驅動模式:整數 wire、顯示字串、切換時的觸覺回饋與 FX 參數。
 */
enum class DriveModeId(
    val wire: Int,
    val labelRes: Int,
    val haptic: HapticAction,
    val fx: ModeFxSpec,
) {
    /**
     * Declaration order drives next(): COMFORT, SPORT, SPORT_PLUS, CUSTOM, then back to COMFORT
     * because (3 + 1) % 4 = 0. Reordering the entries changes the cycle.
     */
    COMFORT(0, R.string.drive_mode_comfort, HapticAction.MODE_COMFORT, ModeFxSpec(300, false, 0, 0, 300)),
    SPORT(1, R.string.drive_mode_sport, HapticAction.MODE_SPORT, ModeFxSpec(300, true, 0, 700, 700)),
    SPORT_PLUS(2, R.string.drive_mode_sport_plus, HapticAction.MODE_SPORT_PLUS, ModeFxSpec(300, true, 2, 800, 900)),
    CUSTOM(3, R.string.drive_mode_custom, HapticAction.MODE_CUSTOM, ModeFxSpec(300, true, 0, 700, 700)),
    ;

    /** 依宣告順序循環到下一個模式。 */
    fun next(): DriveModeId = entries[(ordinal + 1) % entries.size]

    /** 顯示用的字串行;SPORT_PLUS 分兩行,其餘為單行 [labelRes]。 */
    val lineRes: List<Int>
        get() = if (this == SPORT_PLUS) {
            listOf(R.string.drive_mode_sport_plus_line1, R.string.drive_mode_sport_plus_line2)
        } else {
            listOf(labelRes)
        }
}
