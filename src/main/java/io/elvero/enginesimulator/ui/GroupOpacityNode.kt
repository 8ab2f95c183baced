package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp

internal class GroupOpacityNode(
    var alpha: Float,
    var outset: Dp,
) : Modifier.Node(), DrawModifierNode {

    private val paint: Paint = Paint()

    override fun onMeasureResultChanged() {
        super<DrawModifierNode>.onMeasureResultChanged()
    }

    /**
     * Draws the content into an offscreen layer so the alpha applies to the group as a whole;
     * the layer bounds are widened by [outset] on every side.
     */
    override fun ContentDrawScope.draw() {
        // At alpha 1 or above the layer would change nothing, so content is drawn directly without
        // the offscreen cost.
        if (alpha >= 1f) {
            drawContent()
            return
        }
        val outsetPx = with(this) { outset.toPx() }
        paint.alpha = alpha
        val canvas = drawContext.canvas
        canvas.saveLayer(
            bounds = Rect(
                left = -outsetPx,
                top = -outsetPx,
                right = size.width + outsetPx,
                bottom = size.height + outsetPx,
            ),
            paint = paint,
        )
        drawContent()
        // Pops the layer and composites it once with the paint's alpha; each saveLayer needs
        // exactly one restore.
        canvas.restore()
    }
}
