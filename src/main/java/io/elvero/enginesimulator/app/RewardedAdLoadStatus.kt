package io.elvero.enginesimulator.app

/** Preload state of the rewarded-advertisement provider. */
enum class RewardedAdLoadStatus {
    /** No provider preload is currently running. */
    IDLE,
    /** A provider preload is in progress. */
    LOADING,
    /** An advertisement is ready. */
    READY,
    /** The last preload failed. */
    FAILED,
}
