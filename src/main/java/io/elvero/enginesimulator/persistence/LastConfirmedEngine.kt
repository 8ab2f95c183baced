/*
 * Pairs an engine id with how its confirmation was granted.
 */
package io.elvero.enginesimulator.persistence

public data class LastConfirmedEngine(
    val engineId: String,
    val confirmation: EngineConfirmation,
)
