/*
 * Holds the mid-panel render state and checks it on construction, so every instance built through
 * the constructor, OFF or fromNative has a needle value within 0..1. fromNative turns raw native
 * integers into enums: it maps the coolant level with a when over the NativeAbi constants, and it
 * expands both telltale masks with TelltaleKind.fromBits. It then hands everything to the
 * constructor, where the range check runs.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.NativeAbi

/**
 * 中段面板的完整渲染狀態:水溫針、冷卻液位與各警示燈(常亮 / 閃爍)集合。
 */
data class DashMidState(
    /**
     * 水溫針角度正規化 0..1。OFF 態 0.0。
     */
    val coolantNeedle: Double,
    val coolantLevel: CoolantLevel,
    val telltalesOn: Set<TelltaleKind>,
    val telltalesBlink: Set<TelltaleKind>,
) {
    init {
        // A value such as 1.2 or NaN fails with IllegalArgumentException. fromNative passes the
        // needle through unchanged, so a bad native value fails here instead of being clamped.
        require(coolantNeedle.isFinite() && coolantNeedle in 0.0..1.0) {
            "coolant_needle out of range: $coolantNeedle"
        }
    }

    companion object {
        /** 全暗的初始態。 */
        val OFF = DashMidState(
            coolantNeedle = 0.0,
            coolantLevel = CoolantLevel.LOW,
            telltalesOn = emptySet(),
            telltalesBlink = emptySet(),
        )

        /**
         * 原生端整數 -> enum 解碼(0/1/2 = LOW/RISING/NORMAL;警示燈為位元集合)。
         * 未知冷卻液位序數 throw IllegalStateException。
         */
        fun fromNative(
            coolantNeedle: Double,
            coolantLevel: Int,
            telltalesOn: Int,
            telltalesBlink: Int,
        ): DashMidState = DashMidState(
            coolantNeedle = coolantNeedle,
            coolantLevel = when (coolantLevel) {
                NativeAbi.COOLANT_LEVEL_LOW -> CoolantLevel.LOW
                NativeAbi.COOLANT_LEVEL_RISING -> CoolantLevel.RISING
                NativeAbi.COOLANT_LEVEL_NORMAL -> CoolantLevel.NORMAL
                else -> error("Unknown C coolant level: $coolantLevel")
            },
            telltalesOn = TelltaleKind.fromBits(telltalesOn),
            telltalesBlink = TelltaleKind.fromBits(telltalesBlink),
        )
    }
}
