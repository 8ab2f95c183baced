package io.elvero.enginesimulator.app

import androidx.compose.runtime.mutableStateOf

/**
 * Tracks the reduced-motion setting of [source].
 *
 * [enabled] is exposed as Compose state so composables re-read it on change. [onChanged] receives
 * each newly resolved value.
 */
class ReducedMotionController(
    private val source: ReducedMotionSource,
    private val onChanged: (Boolean) -> Unit,
) {
    /**
     * The initial value is read at construction and is not passed to onChanged.
     */
    private val enabledState = mutableStateOf(source.read())
    private var active = false

    val enabled: Boolean
        get() = enabledState.value

    fun start() {
        // A second start re-reads the value instead of registering another observer.
        if (active) {
            refresh()
            return
        }
        active = true
        source.observe { onSourceChanged() }
        refresh()
    }

    /** Re-reads the source; ignored while stopped. */
    fun resume() {
        if (active) refresh()
    }

    fun stop() {
        // Repeated stop calls unregister only once.
        if (!active) return
        active = false
        source.stopObserving()
    }

    /** Source callback; ignored while stopped. */
    private fun onSourceChanged() {
        if (active) refresh()
    }

    private fun refresh() {
        val resolved = source.read()
        // onChanged fires only when the value actually changes.
        if (enabled == resolved) return
        enabledState.value = resolved
        onChanged(resolved)
    }
}
