package io.elvero.enginesimulator.app

/** Carries only the typed failed stage, never an untrusted launch error message. */
internal class AdOperationException(val stage: AdFailureStage) : RuntimeException(stage.name)
