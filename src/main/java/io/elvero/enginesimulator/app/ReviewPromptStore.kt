/*
 * Persisted launch count and last attempt wall time, shared across launches.
 */
package io.elvero.enginesimulator.app

interface ReviewPromptStore {
    var launches: Int
    var lastAttemptMs: Long?
}
