package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.style.TextAlign
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTGradient
import kotlin.math.roundToInt

/**
 * 페달의 겉모습 표 — 글씨 표식, 면 색과 그림자, 누름 움직임.
 *
 * 색·그림자·모션은 디자인 토큰을 읽기 쉬운 이름으로 묶는다.
 */
internal object PedalLook {
    val label = DT.Typography.pedalLabelText
    val labelColor = DT.Colors.pedalLabelColor
    val labelAlign = TextAlign.Center
    val trackShadows = DT.Shadows.benchPedalTrackShadow

    /**
     * This cast throws a ClassCastException when the object first loads if the token is not a
     * linear gradient.
     */
    val faceBackground = DT.Gradients.pedalFaceBackground as DTGradient.Linear
    val faceShadows = DT.Shadows.pedalFaceShadow
    val grooveShadows = DT.Shadows.pedalFaceIShadow

    /** 완전히 눌린 페달이 내려가는 거리, dp. */
    const val TRAVEL_DP = 16f

    /** 원근 카메라 거리, dp. */
    const val PERSPECTIVE_DP = 180f

    /**
     * Example: density 2 gives a camera distance of 2 × 180 / 72 = 5.
     */
    private const val SKIA_POINTS_PER_INCH = 72f

    /** 카메라 거리. [PERSPECTIVE_DP] 를 밀도에 곱한 뒤 인치당 포인트 수로 나눈다. */
    fun cameraDistance(density: Float): Float = density * PERSPECTIVE_DP / SKIA_POINTS_PER_INCH

    /** 완전히 눌린 페달의 X축 기울기(도). */
    const val TILT_DEG = -14f

    /**
     * The tilt is linear in travel, so half travel gives -7 degrees.
     */
    fun rotationX(travel: Float): Float = TILT_DEG * travel

    /** 완전히 눌린 페달이 [TRAVEL_DP] 만큼 내려가는 이동을 픽셀로. */
    fun translationYPx(
        travel: Float,
        density: Float,
    ): Float = TRAVEL_DP * travel * density

    /** 페달 면 전이 토큰. 정확히 하나여야 한다. */
    private val faceTransition = DT.Motion.pedalFaceTransition.single()

    /**
     * Duration is in seconds, so 0.12 becomes 120 ms.
     */
    val faceTransitionMs = (faceTransition.duration * 1000).roundToInt()

    val faceTransitionEasing = faceTransition.easing

    /**
     * 페달 회전축 — 아래쪽 가장자리를 따라 선다. X 는 가운데.
     */
    val transformOrigin = TransformOrigin(0.5f, 1f)
}
