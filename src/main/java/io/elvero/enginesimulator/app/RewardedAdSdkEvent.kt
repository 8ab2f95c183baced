package io.elvero.enginesimulator.app

/** Provider lifecycle fact as reported by the platform adapter. */
enum class RewardedAdSdkEvent {
    /**
     * Raw adapter facts; timeouts, cancellation and missing inventory have no counterpart here.
     */
    SHOWN,
    IMPRESSION,
    EARNED,
    DISMISSED,
    FAILED_TO_SHOW,
}
