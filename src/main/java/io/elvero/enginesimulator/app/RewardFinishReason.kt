/*
 * Ways an attempt can end; TIMED_OUT and DISMISSED still allow late rewards.
 */
package io.elvero.enginesimulator.app

enum class RewardFinishReason {
    REWARDED,
    DISMISSED,
    TIMED_OUT,
    FAILED,
    CANCELLED,
}
