package io.elvero.enginesimulator.app

/**
 * Bounds for keeping the Android splash on screen until the engine is ready.
 */
internal object LaunchSplash {
    const val MAX_MS: Long = 2_500

    /**
     * Not ready at 2,499 ms keeps the splash; at 2,500 ms it hides anyway.
     */
    fun keepOnScreen(engineReady: Boolean, elapsedMs: Long): Boolean =
        !engineReady && elapsedMs < MAX_MS
}
