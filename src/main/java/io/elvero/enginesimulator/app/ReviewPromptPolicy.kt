/*
 * A pure eligibility rule for the review prompt that combines launch count, throttle time,
 * visibility, ad spacing and attempt history into one boolean.
 */
package io.elvero.enginesimulator.app

object ReviewPromptPolicy {
    data class Inputs(
        val launches: Int,
        val throttleSeconds: Double,
        val foreground: Boolean,
        val surfaceAvailable: Boolean,
        val engineRunning: Boolean,
        val secondsSinceAd: Double?,
        val lastAttemptMs: Long?,
        val nowMs: Long,
        val attemptedThisLaunch: Boolean,
    )

    /**
     * Every condition must hold; the cooldown is 30 × 24 × 60 × 60 × 1000 = 2 592 000 000 ms, and
     * a null ad time or attempt time counts as satisfied.
     */
    fun eligible(input: Inputs): Boolean =
        input.launches >= 2 &&
            input.throttleSeconds >= 20.0 &&
            input.foreground &&
            input.surfaceAvailable &&
            !input.engineRunning &&
            (input.secondsSinceAd == null || input.secondsSinceAd >= 60.0) &&
            !input.attemptedThisLaunch &&
            (input.lastAttemptMs == null || input.nowMs - input.lastAttemptMs >= 30L * 24 * 60 * 60 * 1000)
}
