/*
 * Reward for an attempt's engine; late means it was granted after settlement.
 */
package io.elvero.enginesimulator.app

data class RewardGrant(val engine: Int, val late: Boolean)
