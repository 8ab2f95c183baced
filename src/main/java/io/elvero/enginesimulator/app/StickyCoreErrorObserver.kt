package io.elvero.enginesimulator.app

/**
 * Captures the first non-zero core error and ignores every later one.
 */
internal class StickyCoreErrorObserver(
    private val capture: (Int) -> Unit,
) {
    private var captured = false

    fun observe(code: Int) {
        if (captured || code == 0) return
        // Set before the callback, so an observe made from within capture is ignored.
        captured = true
        capture(code)
    }
}
