package io.elvero.enginesimulator.app

/**
 * Whether ad content was covering the host when the event occurred.
 */
enum class AdPresentationState {
    /**
     * COVERING means ad content was on top of the host at that moment.
     */
    COVERING,
    NOT_COVERING,
}
