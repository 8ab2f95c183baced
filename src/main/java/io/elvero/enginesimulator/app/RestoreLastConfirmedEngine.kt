/*
 * Binds restore on the given LastConfirmedEngineStore, capturing the store once; each call returns
 * the store's nullable LastConfirmedEngine.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.LastConfirmedEngine
import io.elvero.enginesimulator.persistence.LastConfirmedEngineStore

internal fun restoreLastConfirmedEngine(
    store: LastConfirmedEngineStore,
): suspend () -> LastConfirmedEngine? = store::restore
