/*
 * Binds remember on the given LeverSizeStore; each call passes the LeverSize through and returns
 * the store's Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.persistence.LeverSizeStore

internal fun rememberLeverSize(store: LeverSizeStore): suspend (LeverSize) -> Boolean =
    store::remember
