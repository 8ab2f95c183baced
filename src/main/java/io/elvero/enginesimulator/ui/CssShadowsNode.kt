package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp
import io.elvero.enginesimulator.design.DTShadow

/**
 * Draw modifier node for CSS-style shadows. [shadows], [radius] and [border] are mutable so an
 * existing node can be updated in place. The offscreen rendering is memoized on (size, density),
 * so repeated draws only blit the cached layers.
 */
internal class CssShadowsNode(
    var shadows: List<DTShadow>,
    var radius: Dp,
    var border: Dp,
) : Modifier.Node(), DrawModifierNode {

    /**
     * Cache key is (width, height, density); only these three trigger a re-render.
     */
    private var key: Triple<Float, Float, Float>? = null
    var rendered: List<CssShadow.Layer>? = null

    override fun ContentDrawScope.draw() {
        val k = Triple(size.width, size.height, density)
        var layers = rendered
        // A missing cache or a changed size or density rebuilds every layer at once.
        if (layers == null || key != k) {
            val r = radius.toPx()
            val b = border.toPx()
            // CSS paints the first shadow in the list on top, so the layers are drawn in reverse.
            layers = shadows.asReversed().mapNotNull {
                // A null result from render drops that shadow from the list.
                CssShadow.render(it, size.width, size.height, r, b, density)
            }
            rendered = layers
            key = k
        }
        for (layer in layers) {
            drawImage(layer.image, topLeft = Offset(layer.left, layer.top), colorFilter = layer.tint)
        }
        // Layers are drawn before the content, so the content paints over them.
        drawContent()
    }
}
