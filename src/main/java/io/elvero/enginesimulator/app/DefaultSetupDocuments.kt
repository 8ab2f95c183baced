package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.StudioSetupDocuments

/** Default setup documents, built with all default values. */
internal suspend fun defaultSetupDocuments(): StudioSetupDocuments = StudioSetupDocuments()
