package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.StageHintKind

/**
 * The view menu: a fixed set of camera view presets and the one currently selected, if any.
 */
internal data class StageViewMenu(val current: Int?) {
    companion object {
        /** Display order: top, side, front, three-quarter. */
        val ORDER = listOf(
            3,
            2,
            1,
            0,
        )

        /**
         * Presets run 0 three-quarter to 3 top, the reverse of ORDER; any other number throws
         * IllegalStateException.
         */
        fun hintFor(preset: Int): io.elvero.enginesimulator.cockpit.StageHintKind = when (preset) {
            0 -> io.elvero.enginesimulator.cockpit.StageHintKind.VIEW_THREE_QUARTER
            1 -> io.elvero.enginesimulator.cockpit.StageHintKind.VIEW_FRONT
            2 -> io.elvero.enginesimulator.cockpit.StageHintKind.VIEW_SIDE
            3 -> io.elvero.enginesimulator.cockpit.StageHintKind.VIEW_TOP
            else -> error("unknown view preset $preset")
        }
    }
}
