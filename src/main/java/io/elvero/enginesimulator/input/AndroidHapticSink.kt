/*
 * Turns a player-facing HapticAction into timed View haptic feedback. patternFor groups actions
 * into an AitHapticPattern. beatsFor turns that pattern into HapticBeat entries whose constant
 * depends on the SDK level. play then fires each beat at once or through the delayed callback. The
 * SDK level is fixed at construction, so every play call on one instance resolves against the same
 * level.
 */
package io.elvero.enginesimulator.input

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * [HapticSink] backed by `View.performHapticFeedback`. Each action maps to an [AitHapticPattern],
 * which resolves to one or more timed `HapticFeedbackConstants` beats depending on the SDK level.
 */
class AndroidHapticSink(
    private val sdk: Int,
    private val perform: (Int) -> Unit,
    private val later: (delayMs: Long, block: () -> Unit) -> Unit,
) : HapticSink {

    /**
     * Binds the primary constructor's hooks to this device: the running SDK level, the view's own
     * haptic call, and a post on the view's queue after delayMs. Delayed beats therefore run later
     * on that queue, while zero-offset beats run inside play.
     */
    constructor(view: View) : this(
        sdk = Build.VERSION.SDK_INT,
        perform = { const -> view.performHapticFeedback(const) },
        later = { delayMs, block -> view.postDelayed({ block() }, delayMs) },
    )

    override fun play(action: HapticAction) {
        for (beat in beatsFor(action, sdk)) {
            // A zero offset skips the scheduler, so the beat fires synchronously. For WIGGLE this
            // sends the first beat now and queues the second 70 ms later.
            if (beat.atMs == 0L) perform(beat.constant) else later(beat.atMs) { perform(beat.constant) }
        }
    }

    companion object {
        /** Delay between the two beats of the WIGGLE pattern. */
        const val WIGGLE_GAP_MS: Long = 70

        /** The pattern a player-initiated [action] resolves to. */
        fun patternFor(action: HapticAction): AitHapticPattern = when (action) {
            // The when has no else, so every HapticAction must appear in a branch before this
            // compiles.
            HapticAction.TAP, HapticAction.PEDAL, HapticAction.CLUTCH, HapticAction.LIMITER,
            HapticAction.TOGGLE_ON, HapticAction.TOGGLE_OFF,
            HapticAction.LEVER_SLOT, HapticAction.LEVER_MISS ->
                AitHapticPattern.TICK_WEAK
            HapticAction.BRAKE, HapticAction.AFTERFIRE ->
                AitHapticPattern.BASIC_WEAK
            HapticAction.SHIFT, HapticAction.MODE_COMFORT ->
                AitHapticPattern.TICK_MEDIUM
            HapticAction.START, HapticAction.MODE_SPORT, HapticAction.MODE_CUSTOM,
            HapticAction.LAUNCH_STAGED, HapticAction.LAUNCH ->
                AitHapticPattern.BASIC_MEDIUM
            HapticAction.STOP, HapticAction.ENGINE_CATCH, HapticAction.STALL ->
                AitHapticPattern.SOFT_MEDIUM
            HapticAction.DENIED -> AitHapticPattern.ERROR
            HapticAction.MODE_SPORT_PLUS, HapticAction.ENGINE_CATCH_TRIPLE -> AitHapticPattern.WIGGLE
        }

        /** The action resolved to actual `HapticFeedbackConstants` id(s) at [sdk]. Every pattern
         *  is a single immediate beat except WIGGLE, which adds a second beat after [WIGGLE_GAP_MS]. */
        fun beatsFor(action: HapticAction, sdk: Int): List<HapticBeat> = when (patternFor(action)) {
            AitHapticPattern.TICK_WEAK, AitHapticPattern.BASIC_WEAK -> once(weakMoment(action, sdk))
            AitHapticPattern.TICK_MEDIUM -> once(tickMedium(sdk))
            AitHapticPattern.BASIC_MEDIUM -> once(basicMedium(sdk))
            AitHapticPattern.SOFT_MEDIUM -> once(softMedium(sdk))
            AitHapticPattern.ERROR -> once(errorCue(sdk))
            // At SDK 30 or above, MODE_SPORT_PLUS yields CONFIRM at 0 ms and then CONTEXT_CLICK at
            // 70 ms; below 27, both beats fall back to VIRTUAL_KEY.
            AitHapticPattern.WIGGLE -> listOf(HapticBeat(0, basicMedium(sdk)), HapticBeat(WIGGLE_GAP_MS, tickMedium(sdk)))
        }

        private fun once(const: Int) = listOf(HapticBeat(0, const))

        /** Weak cues: API 34 segment/toggle constants where available, older fallbacks otherwise. */
        private fun weakMoment(action: HapticAction, sdk: Int): Int = when (action) {
            // SDK 34 gives the segment constants; any lower level collapses all of these actions
            // to CLOCK_TICK.
            HapticAction.PEDAL, HapticAction.CLUTCH, HapticAction.LEVER_SLOT,
            HapticAction.LEVER_MISS, HapticAction.BRAKE ->
                if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_TICK
                else HapticFeedbackConstants.CLOCK_TICK
            HapticAction.LIMITER, HapticAction.AFTERFIRE ->
                if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
                else HapticFeedbackConstants.CLOCK_TICK
            HapticAction.TOGGLE_ON -> if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                HapticFeedbackConstants.TOGGLE_ON else HapticFeedbackConstants.VIRTUAL_KEY
            // Of the actions routed here, only TAP reaches the else branch, which returns
            // VIRTUAL_KEY at every level.
            HapticAction.TOGGLE_OFF -> if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                HapticFeedbackConstants.TOGGLE_OFF else HapticFeedbackConstants.VIRTUAL_KEY
            else -> HapticFeedbackConstants.VIRTUAL_KEY
        }

        /**
         * Each medium helper below checks one SDK threshold, 27 here and 30 in the rest, and
         * returns an older constant under it, so the pattern still plays on early devices.
         */
        private fun tickMedium(sdk: Int): Int =
            if (sdk >= Build.VERSION_CODES.O_MR1) HapticFeedbackConstants.CONTEXT_CLICK
            else HapticFeedbackConstants.VIRTUAL_KEY

        private fun basicMedium(sdk: Int): Int =
            if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.VIRTUAL_KEY

        private fun softMedium(sdk: Int): Int =
            if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.GESTURE_START
            else HapticFeedbackConstants.KEYBOARD_TAP

        private fun errorCue(sdk: Int): Int =
            if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS
    }
}
