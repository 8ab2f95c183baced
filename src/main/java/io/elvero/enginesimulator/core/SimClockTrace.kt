package io.elvero.enginesimulator.core

import android.content.Intent

/**
 * Diagnostic clock instrumentation hooks. Every method is a no-op.
 */
internal object SimClockTrace {
    /**
     * Every body is empty, so calls have no effect and the intent is not read.
     */
    fun configure(intent: Intent) {
    }

    fun foreground() {
    }

    fun background() {
    }

    fun adPause() {
    }

    fun adResume() {
    }

    fun frame(token: Long) {
    }
}
