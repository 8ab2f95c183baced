package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.LeverSize

/** Default check on the given lever size; always false. */
internal suspend fun isLeverSizeAccepted(size: LeverSize): Boolean = false
