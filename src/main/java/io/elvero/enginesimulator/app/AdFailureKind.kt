package io.elvero.enginesimulator.app

/**
 * AdFailureDetails defaults to SDK_ERROR when no kind is given.
 */
internal enum class AdFailureKind {
    SDK_ERROR,
    EXCEPTION,
    TIMEOUT,
}
