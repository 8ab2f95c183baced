/*
 * Describes a reward dialog by string resource ids and flags; status and confirm may be null, and
 * the dismiss label defaults to ad_close.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.R

data class RewardDialogPresentation(
    val icon: RewardDialogIcon,
    val title: Int,
    val body: Int,
    val status: Int?,
    val confirm: Int?,
    val confirmEnabled: Boolean,
    val dismissible: Boolean,
    val showsEngine: Boolean,
    val closesNotice: Boolean = false,
    val dismiss: Int = R.string.ad_close,
    val showsHelp: Boolean = false,
)
