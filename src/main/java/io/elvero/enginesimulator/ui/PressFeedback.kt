package io.elvero.enginesimulator.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 완전히 눌린 상태에서 내용에 곱하는 밝기. */
private const val PRESSED_BRIGHTNESS = 0.85f

/** 완전히 눌린 상태의 배율. */
private const val PRESSED_SCALE = 0.97f

/**
 * true 면 [pressFeedback] 이 애니메이션 없이 바로 바뀌고 축소하지 않는다.
 */
val LocalReducedMotion = staticCompositionLocalOf { false }

/**
 * 눌림에 따라 살짝 축소하고 어둡게 그리는 수정자.
 *
 * 어둡게 하기는 ColorMatrix 레이어로, 축소는 graphicsLayer 로 한다.
 * [overflow] 가 0 이 아니면 어둡게 하는 레이어가 그만큼 바깥으로 넓어져, 경계 밖으로 번지는
 * 그림도 함께 어두워진다.
 */
@Composable
fun Modifier.pressFeedback(
    pressed: Boolean,
    overflow: Dp = 0.dp,
): Modifier {
    val reduced = LocalReducedMotion.current

    // p runs from 0 to 1. Under reduced motion it jumps straight to the target; otherwise it eases
    // over 70 ms.
    val p by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec =
            if (reduced) {
                snap()
            } else {
                tween(
                    durationMillis = 70,
                    easing = EaseOut,
                )
            },
        label = "press",
    )
    return this
        .graphicsLayer {
            // A full press gives a scale of 0.97. Under reduced motion the scale stays at 1, but
            // dimming still applies.
            val s = if (reduced) 1f else 1f - p * (1f - PRESSED_SCALE)
            scaleX = s
            scaleY = s
        }.drawWithContent {
            val k = 1f - p * (1f - PRESSED_BRIGHTNESS)
            // When p is 0, k is 1, so content is drawn directly without an offscreen layer.
            if (k >= 1f) {
                drawContent()
            } else {
                val cm = ColorMatrix()
                // This scales RGB by k and leaves alpha unchanged; a full press gives 0.85.
                cm.setToScale(k, k, k, 1f)
                val paint = Paint().apply { colorFilter = ColorFilter.colorMatrix(cm) }
                val dp = overflow.toPx()
                // The layer grows by overflow on each side. Anything painted beyond it stays
                // undimmed.
                drawContext.canvas.saveLayer(
                    Rect(-dp, -dp, size.width + dp, size.height + dp),
                    paint,
                )
                drawContent()
                drawContext.canvas.restore()
            }
        }
}
