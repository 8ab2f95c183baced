/*
 * Each enum constant pairs a reward dialog stage with one drawable resource id, exposed as
 * drawable.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.R

/** 보상 다이얼로그 각 단계의 아이콘. */
enum class RewardDialogIcon(
    val drawable: Int,
) {
    WATCH(R.drawable.ic_ms_smart_display),
    WAITING(R.drawable.ic_ms_hourglass_top),
    PENDING(R.drawable.ic_ms_schedule),
    FAILED(R.drawable.ic_ms_error),
    DONE(R.drawable.ic_ms_check_circle),
}
