/*
 * Says how an ad failure arose; AdFailureDetails defaults to SDK_ERROR.
 */
package io.elvero.enginesimulator.app

enum class AdFailureKind {
    SDK_ERROR,
    EXCEPTION,
    TIMEOUT,
}
