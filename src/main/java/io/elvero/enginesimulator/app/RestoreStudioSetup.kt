package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupStore

/**
 * Bound to this store; a null document set passes straight through.
 */
private fun restoreStudioSetup(
    store: StudioSetupStore,
): suspend () -> StudioSetupDocuments? = store::restore
