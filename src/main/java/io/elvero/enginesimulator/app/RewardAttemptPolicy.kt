/*
 * Keeps a map of rewarded ad attempts, keyed by token; starting a new attempt invalidates all
 * earlier ones, so only the newest can present or earn. Ad callbacks go through presented or
 * impression, reward and finish, and each first calls expire so stale attempts are dropped before
 * the token is looked up. finish settles an attempt once and returns a RewardSettlement that tells
 * the dialog whether to close or show failure; a later finish only reports a late reward once.
 * prune removes an entry as soon as it is invalid and not covering.
 */
package io.elvero.enginesimulator.app

/**
 * Tracks rewarded ad attempts: which request is current, whether its ad covers the app,
 * and whether a reward may still be granted. Late rewards are accepted only within
 * [LATE_REWARD_WINDOW_MS] after an attempt settled as timed out or dismissed.
 */
class RewardAttemptPolicy {
    /**
     * valid gates any further presentation or grant; settled and settledAtMs record the first
     * finish reason and time, which start the late-reward window.
     */
    private data class Attempt(
        val token: Long,
        val engine: Int,
        var valid: Boolean = true,
        var covering: Boolean = false,
        var presentationEnded: Boolean = false,
        var rewarded: Boolean = false,
        var settled: RewardFinishReason? = null,
        var settledAtMs: Long = 0L,
        var lateCloseReported: Boolean = false,
    )

    /**
     * Insertion-ordered; entries leave only through prune or cleanup.
     */
    private val attempts = LinkedHashMap<Long, Attempt>()
    /**
     * Tokens start at 1 and only increase, so a token is never reused within one instance.
     */
    private var nextToken = 1L

    /** True while any attempt's ad is covering the app. */
    val isAdCovering: Boolean
        get() = attempts.values.any { it.covering }

    /**
     * Earlier attempts are invalidated, but any that are still covering stay in the map until
     * their ad ends.
     */
    fun begin(engine: Int, nowMs: Long): Long {
        require(engine >= 0 && nowMs >= 0)
        expire(nowMs)
        attempts.values.forEach { it.valid = false }
        prune()
        check(nextToken < Long.MAX_VALUE) { "reward request tokens exhausted" }
        val token = nextToken++
        attempts[token] = Attempt(token = token, engine = engine)
        return token
    }

    /** Marks the attempt as covering the app if it may still present its ad. */
    fun presented(token: Long, nowMs: Long): Boolean {
        require(nowMs >= 0)
        expire(nowMs)
        val attempt = attempts[token] ?: return false
        val eligible = attempt.valid &&
            !attempt.presentationEnded &&
            (attempt.settled == null || attempt.settled == RewardFinishReason.TIMED_OUT)
        if (eligible) attempt.covering = true
        return eligible
    }

    /**
     * Either callback alone is enough to mark the ad covering.
     */
    fun impression(token: Long, nowMs: Long): Boolean = presented(token, nowMs)

    fun reward(token: Long, nowMs: Long): RewardGrant? {
        require(nowMs >= 0)
        expire(nowMs)
        val attempt = attempts[token] ?: return null
        // Grants at most once per attempt and rejects attempts past the late window or settled
        // other than by TIMED_OUT or DISMISSED.
        if (!attempt.valid || attempt.rewarded || !eligible(attempt, nowMs)) return null
        // Example: timed out at 10_000, rewarded at 50_000 gives 40_000 < 90_000, so the grant has
        // late = true.
        val late = attempt.settled != null
        attempt.rewarded = true
        if (late) {
            // A late reward ends the attempt.
            attempt.valid = false
            prune()
        }
        return RewardGrant(engine = attempt.engine, late = late)
    }

    /**
     * Grants a reward and hands it to [consume]. An exception thrown by [consume]
     * does not undo the reward.
     */
    fun dispatchReward(token: Long, nowMs: Long, consume: (RewardGrant) -> Unit): RewardGrant? {
        val grant = reward(token, nowMs) ?: return null
        try {
            consume(grant)
        } catch (e: Exception) {
        }
        return grant
    }

    fun finish(
        token: Long,
        reason: RewardFinishReason,
        nowMs: Long,
    ): RewardSettlement? {
        require(nowMs >= 0)
        expire(nowMs)
        val attempt = attempts[token] ?: return null
        // Granting first sets attempt.rewarded before the settled checks below; the result is null
        // if a reward was already given.
        val rewardFromCallback = if (reason == RewardFinishReason.REWARDED) reward(token, nowMs) else null

        // TIMED_OUT leaves covering set, because the ad may still be showing.
        if (
            reason == RewardFinishReason.DISMISSED ||
            reason == RewardFinishReason.FAILED ||
            reason == RewardFinishReason.REWARDED ||
            reason == RewardFinishReason.CANCELLED
        ) {
            attempt.covering = false
            attempt.presentationEnded = true
        }

        if (attempt.settled != null) {
            if (reason == RewardFinishReason.FAILED || reason == RewardFinishReason.CANCELLED) {
                // An error after timeout or dismissal ends the attempt.
                attempt.valid = false
            }
            // Example: dismissed, then rewarded late, then finished again yields one REWARDED
            // settlement that closes the dialog; any repeat returns null.
            val reportLateClose = attempt.rewarded &&
                attempt.settled != RewardFinishReason.REWARDED &&
                !attempt.lateCloseReported
            if (reportLateClose) attempt.lateCloseReported = true
            prune()
            return if (reportLateClose) {
                RewardSettlement(
                    reason = RewardFinishReason.REWARDED,
                    grant = rewardFromCallback,
                    closeDialog = true,
                    showFailure = false,
                )
            } else null
        }

        if (!attempt.valid) {
            prune()
            return null
        }
        // A reward granted earlier overrides the reported reason, so DISMISSED after a reward
        // settles as REWARDED.
        val settledReason = if (attempt.rewarded) RewardFinishReason.REWARDED else reason
        attempt.settled = settledReason
        attempt.settledAtMs = nowMs
        // Only TIMED_OUT and DISMISSED stay valid, so they can still accept a late reward.
        if (settledReason != RewardFinishReason.TIMED_OUT && settledReason != RewardFinishReason.DISMISSED) {
            attempt.valid = false
        }
        val settlement = RewardSettlement(
            reason = settledReason,
            grant = rewardFromCallback,
            closeDialog = settledReason == RewardFinishReason.REWARDED ||
                settledReason == RewardFinishReason.DISMISSED,
            showFailure = settledReason == RewardFinishReason.TIMED_OUT ||
                settledReason == RewardFinishReason.FAILED ||
                settledReason == RewardFinishReason.CANCELLED,
        )
        prune()
        return settlement
    }

    /**
     * If the attempt is still covering, it stays until finish clears covering.
     */
    fun invalidate(token: Long) {
        attempts[token]?.valid = false
        prune()
    }

    /**
     * Drops covering attempts too; tokens keep increasing afterwards.
     */
    fun cleanup() {
        attempts.clear()
    }

    /**
     * Unsettled attempts are never invalidated here.
     */
    fun expire(nowMs: Long) {
        require(nowMs >= 0)
        attempts.values.forEach { a ->
            if (a.settled != null && !eligible(a, nowMs)) a.valid = false
        }
        prune()
    }

    /**
     * Example: settled at 1_000 and now 91_000 gives 90_000, which is not below the limit, so
     * ineligible.
     */
    private fun eligible(attempt: Attempt, nowMs: Long): Boolean {
        if (!attempt.valid) return false
        val settled = attempt.settled ?: return true
        return (settled == RewardFinishReason.TIMED_OUT || settled == RewardFinishReason.DISMISSED) &&
            !attempt.rewarded &&
            nowMs >= attempt.settledAtMs &&
            nowMs - attempt.settledAtMs < LATE_REWARD_WINDOW_MS
    }

    private fun prune() {
        // Covering entries are kept so isAdCovering stays true until the ad ends.
        attempts.entries.removeAll { (_, attempt) -> !attempt.valid && !attempt.covering }
    }

    companion object {
        const val LATE_REWARD_WINDOW_MS = 90_000L
    }
}
