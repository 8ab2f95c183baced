/*
 * Provides the AudioManager mode and notifies of changes. From Android S on it registers a
 * mode-changed listener dispatched through the handler. Earlier versions poll once a second and
 * call onChange on every tick, even when the mode has not changed. Only one observation may be
 * active; stopObserving removes whichever mechanism is held.
 */
package io.elvero.enginesimulator.app

import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

internal class AudioManagerModeSource(
    private val audioManager: AudioManager,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : AudioModeSource {
    private var listener: Any? = null
    private var poll: Runnable? = null

    override fun mode(): Int = audioManager.mode

    override fun observe(onChange: () -> Unit) {
        check(listener == null && poll == null) { "audio mode observer already active" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val changedListener = AudioManager.OnModeChangedListener { _ -> onChange() }
            audioManager.addOnModeChangedListener(handler::post, changedListener)
            listener = changedListener
        } else {
            val runnable = object : Runnable {
                override fun run() {
                    onChange()
                    // Reposts itself after each tick, so polling continues until stopObserving
                    // removes the callback.
                    handler.postDelayed(this, POLL_MS)
                }
            }
            poll = runnable
            handler.postDelayed(runnable, POLL_MS)
        }
    }

    override fun stopObserving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (listener as? AudioManager.OnModeChangedListener)?.let(audioManager::removeOnModeChangedListener)
        }
        listener = null
        poll?.let(handler::removeCallbacks)
        poll = null
    }

    private companion object {
        const val POLL_MS = 1_000L
    }
}
