package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.ClutchBite
import io.elvero.enginesimulator.design.DTColor
import kotlin.ranges.coerceAtLeast

/**
 * 클러치 바이트를 알리는 서브 인디케이터의 위치·크기·색.
 *
 * 바이트 구간([ClutchBite])을 트랙 위의 띠 위치로 바꿀 뿐이라 UI 판단이 없다.
 */
internal object PedalBiteLook {
    /** 띠 바닥에 더하는 고정 오프셋(dp). */
    private const val BOTTOM = 10.0
    const val WIDTH = 3.0
    const val RIGHT = 3.0
    const val RADIUS = 2.0

    /** 바이트 위치를 트랙 높이로 옮길 때 쓰는 비율. */
    private const val TRAVEL_SPAN = 0.9

    /**
     * 슬립 중일 때만 밝은 색으로 켜지고, 그 밖엔 흐린 색이다.
     */
    private val idle = DTColor(0xFFFFFF, 46)
    private val slipping = DTColor(0xFFD4B8)

    /** 트랙 위 바이트 띠의 자리. */
    data class Band(
        /** 트랙 바닥에서 띠 아랫변까지의 거리(dp). */
        val bottom: Double,
        /** 띠 높이(dp). */
        val height: Double,
    )

    /** [trackHeight] 는 트랙 높이(dp) — 바이트 시작 위치를 비율에서 그려야 할 자리로 바꾼다. */
    fun band(
        trackHeight: Double,
        bite: ClutchBite,
    ): Band {
        // Example: trackHeight 200 and start 0.3 give a bottom of 10 + 0.3 × 0.9 × 200 = 64.
        val bottom = BOTTOM + bite.start * TRAVEL_SPAN * trackHeight
        // With open 0.5 this is 36. If open is below start, the band collapses to zero height
        // instead of going negative.
        val height = ((bite.open - bite.start) * TRAVEL_SPAN * trackHeight).coerceAtLeast(0.0)
        return Band(bottom, height)
    }

    fun color(
        bite: ClutchBite,
        value: Double,
    ): DTColor =
        if (bite.state(value) == ClutchBite.State.SLIPPING) {
            slipping
        } else {
            idle
        }
}
