/*
 * Names the two windows that can host a reward notice.
 */
package io.elvero.enginesimulator.ui

internal enum class RewardNoticeWindow { COCKPIT, SHEET }
