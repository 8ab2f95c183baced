/*
 * Bound reference to restore on the given ClutchModeStore, yielding a nullable Int.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.ClutchModeStore

internal fun restoreClutchMode(store: ClutchModeStore): suspend () -> Int? =
    store::restore
