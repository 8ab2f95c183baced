/*
 * Names the phases a reward dialog can be in, with no attached behaviour.
 */
package io.elvero.enginesimulator.app

internal enum class RewardDialogPhase {
    IDLE,
    PROMPT,
    CHECKING,
    PENDING,
    EXPIRED,
    DONE
}
