package io.elvero.enginesimulator.app

/**
 * Holds no state, so one shared instance serves every caller.
 */
internal object AndroidAppModelCompanionCreate27 : (Int) -> Unit {
    override fun invoke(p1: Int) {
        captureCoreErrorWithSentry(p1)
    }
}
