/*
 * Reports through onChanged whether the audio mode signals a call, communication or ringtone.
 * start subscribes to the source and reports the current state at once; stop unsubscribes. The
 * active flag makes repeated start or stop calls do nothing and ignores callbacks that arrive
 * after stop.
 */
package io.elvero.enginesimulator.app

import android.media.AudioManager

internal class AudioInterruptionMonitor(
    private val source: AudioModeSource,
    private val onChanged: (Boolean) -> Unit,
) {
    private var active = false

    fun start() {
        if (active) return
        active = true
        source.observe(::refresh)
        refresh()
    }

    fun stop() {
        if (!active) return
        active = false
        source.stopObserving()
    }

    private fun refresh() {
        if (active) onChanged(interrupting(source.mode()))
    }

    companion object {
        private const val MODE_CALL_SCREENING = 4
        private const val MODE_CALL_REDIRECT = 5
        private const val MODE_COMMUNICATION_REDIRECT = 6

        fun interrupting(mode: Int): Boolean =
            mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION ||
                mode == AudioManager.MODE_RINGTONE ||
                mode == MODE_CALL_SCREENING ||
                mode == MODE_CALL_REDIRECT ||
                mode == MODE_COMMUNICATION_REDIRECT
    }
}
