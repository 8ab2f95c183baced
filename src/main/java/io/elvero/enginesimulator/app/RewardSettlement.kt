/*
 * Result of finish: its reason, any grant, and whether to close or show failure.
 */
package io.elvero.enginesimulator.app

data class RewardSettlement(
    val reason: RewardFinishReason,
    val grant: RewardGrant? = null,
    val closeDialog: Boolean = false,
    val showFailure: Boolean = false,
)
