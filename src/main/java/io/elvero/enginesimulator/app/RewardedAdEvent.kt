package io.elvero.enginesimulator.app

/** Result of one rewarded-video request. */
sealed interface RewardedAdEvent {
    /** The show point was reached and the provider will reveal the advertisement. */
    data object ShowRequested : RewardedAdEvent

    /** The advertisement was actually revealed; no reward is implied. */
    data object Shown : RewardedAdEvent

    /** The SDK reports an impression for the revealed advertisement. */
    data object Impression : RewardedAdEvent

    /** Provider-reported earned reward. */
    data object EarnedReward : RewardedAdEvent

    /** The advertisement was dismissed. */
    data object Dismissed : RewardedAdEvent

    /** The user declined before any advertisement was shown. Nothing was earned. */
    data object Cancelled : RewardedAdEvent

    /** The advertisement failed to reveal. */
    data object FailedToShow : RewardedAdEvent

    /** A video that was actually revealed was closed. No reward is implied here. */
    data object VerifiedRewardedClose : RewardedAdEvent

    /** No advertisement was available. */
    data object NoInventory : RewardedAdEvent

    /** The request timed out with no reveal. */
    data object TimedOut : RewardedAdEvent

    /** The request failed with no advertisement revealed. */
    data object Failed : RewardedAdEvent
}
