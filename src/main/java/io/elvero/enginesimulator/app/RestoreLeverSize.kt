/*
 * Bound reference to restore on the given LeverSizeStore, yielding a nullable LeverSize.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.persistence.LeverSizeStore

internal fun restoreLeverSize(store: LeverSizeStore): suspend () -> LeverSize? = store::restore
