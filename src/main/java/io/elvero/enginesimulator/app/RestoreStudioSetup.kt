package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments
import io.elvero.enginesimulator.persistence.StudioSetupStore

/**
 * Bound to this store; every call reads the stored documents again.
 */
internal fun restoreStudioSetup(
    store: StudioSetupStore,
): suspend () -> StudioSetupDocuments = store::restore
