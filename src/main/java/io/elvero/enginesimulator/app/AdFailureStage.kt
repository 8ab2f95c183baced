/*
 * Names the step of the ad flow where a failure happened, from configuration through consent,
 * loading and presentation.
 */
package io.elvero.enginesimulator.app

enum class AdFailureStage {
    CONFIGURATION,
    INITIALIZATION,
    CONSENT_UPDATE,
    CONSENT_FORM,
    CONSENT_OPTIONS,
    LOAD,
    PRESENTATION,
    BANNER_LOAD,
}
