/*
 * Binds remember on the given ClutchModeStore; each call forwards its Int and returns the store's
 * Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.ClutchModeStore

internal fun rememberClutchMode(store: ClutchModeStore): suspend (Int) -> Boolean =
    store::remember
