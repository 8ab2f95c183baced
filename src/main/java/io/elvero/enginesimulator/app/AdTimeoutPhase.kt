/*
 * Enumerates three phases: loading, presentation start and presentation finish.
 */
package io.elvero.enginesimulator.app

enum class AdTimeoutPhase {
    LOAD,
    PRESENTATION_START,
    PRESENTATION_FINISH,
}
