package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.LastConfirmedEngine

/** Default check for a last confirmed engine; always false. */
internal suspend fun lastEngineConfirmed(engine: LastConfirmedEngine): Boolean = false
