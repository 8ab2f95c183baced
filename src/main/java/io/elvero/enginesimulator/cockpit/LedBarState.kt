package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.core.NativeAbi

// UI-facing view of the native LED bar: how many cells are lit, their mode and blink.
data class LedBarState(val lit: Int, val mode: LedMode, val blink: Boolean) {
    /**
     * This also runs through fromNative, so a native lit count outside 0..16 throws.
     */
    init { require(lit in 0..CELL_COUNT) { "led_lit out of range: $lit" } }

    companion object {
        const val CELL_COUNT = 16

        val OFF = LedBarState(lit = 0, mode = LedMode.NORMAL, blink = false)

        // Maps the native mode code to an LedMode; unknown codes are an error.
        fun fromNative(lit: Int, mode: Int, blink: Boolean): LedBarState = LedBarState(
            lit = lit,
            mode = when (mode) {
                // Native codes 0, 1 and 2 map in this order; any other code throws.
                NativeAbi.LED_MODE_NORMAL -> LedMode.NORMAL
                NativeAbi.LED_MODE_LIMITER -> LedMode.LIMITER
                NativeAbi.LED_MODE_LAUNCH -> LedMode.LAUNCH
                else -> error("Unknown C LED mode: $mode")
            },
            blink = blink,
        )
    }
}
