package io.elvero.enginesimulator.app

/**
 * Holds no state, so one shared instance serves every caller.
 */
internal object CaptureCoreError : (Int) -> Unit {
    override fun invoke(code: Int) {
        captureCoreErrorWithSentry(code)
    }
}
