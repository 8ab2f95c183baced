package io.elvero.enginesimulator.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

/**
 * Reusable painter for a [TachGlow]. With [blurMask] the glow is drawn once through a framework
 * [BlurMaskFilter]; otherwise the outline is stroked once per cached layer.
 *
 * It owns its own [Paint]/[BlurMaskFilter]/[RectF]/[Stroke] caches, so they are reused across
 * draws instead of being rebuilt each time.
 */
internal class TachGlowPainter(
    private val blurMask: Boolean = TachGlow.usesBlurMask(Build.VERSION.SDK_INT),
) {
    /**
     * One paint serves both blurred branches; blurPaint rewrites its style, cap, colour and mask
     * filter on every call, so no earlier state carries over.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One filter per distinct glow, kept for the painter's lifetime and never evicted.
     */
    private val masks = HashMap<Glow, BlurMaskFilter>(4)
    private val layerSets = HashMap<Glow, LayerSet>(4)

    private val rect = RectF()

    /** Reused outlines for the track and red arcs. */
    val track = ArcOutline()
    val red = ArcOutline()

    /** Draws [glow] along one arc ([startAngle]/[sweepAngle] in degrees), using [outline] for the layered path. */
    fun arc(
        scope: DrawScope,
        glow: Glow,
        startAngle: Float,
        sweepAngle: Float,
        topLeft: Offset,
        size: Size,
        width: Float,
        outline: ArcOutline,
    ) {
        // A zero or negative sweep draws nothing in either mode.
        if (sweepAngle <= 0f) return
        if (blurMask) {
            // blurPaint leaves strokeWidth untouched, so it is set here; the path branch fills and
            // ignores it.
            blurPaint(glow, Paint.Style.STROKE).strokeWidth = width
            rect.set(topLeft.x, topLeft.y, topLeft.x + size.width, topLeft.y + size.height)
            scope.drawContext.canvas.nativeCanvas.drawArc(rect, startAngle, sweepAngle, false, paint)
            return
        }
        layers(scope, glow, width, outline.of(startAngle, sweepAngle, topLeft, size, width))
    }

    /**
     * With the blur mask the path is filled and meanWidth is unused; otherwise meanWidth sizes the
     * layered strokes.
     */
    fun path(scope: DrawScope, glow: Glow, path: Path, meanWidth: Float) {
        if (blurMask) {
            blurPaint(glow, Paint.Style.FILL)
            scope.drawContext.canvas.nativeCanvas.drawPath(path.asAndroidPath(), paint)
            return
        }
        layers(scope, glow, meanWidth, path)
    }

    /** The blurred-mask paint: blurred filter in colour, no hard stroke/fill. */
    private fun blurPaint(glow: Glow, style: Paint.Style): Paint {
        paint.style = style
        paint.strokeCap = Paint.Cap.BUTT
        paint.color = glow.color.toArgb()
        paint.maskFilter = masks.getOrPut(glow) {
            BlurMaskFilter(
                TachGlow.blurMaskRadius(glow.radius),
                BlurMaskFilter.Blur.NORMAL,
            )
        }
        return paint
    }

    /** One outline stroked per cached layer, each layer drawn as a solid stroke. */
    private fun layers(scope: DrawScope, glow: Glow, strokePx: Float, outline: Path) {
        var set = layerSets[glow]
        // Exact float compare: any width change rebuilds, and only the last width per glow is
        // kept, so alternating widths rebuild on every draw.
        if (set == null || set.width != strokePx) {
            // A stroke straddles the path, so width 2 × extent reaches extent on each side; extent
            // 3 gives a 6 px stroke.
            val styles = TachGlow.layers(glow, strokePx)
                .map { layer ->
                    LayerStyle(
                        color = glow.color.copy(alpha = layer.alpha),
                        stroke = Stroke(2f * layer.extent, join = StrokeJoin.Round),
                    )
                }
                .toTypedArray()
            set = LayerSet(strokePx, styles)
            layerSets[glow] = set
        }
        for (style in set.styles) {
            scope.drawPath(outline, style.color, style = style.stroke)
        }
    }

    /** Cached layers for one width — rebuilt when the width changes. */
    private class LayerSet(val width: Float, val styles: Array<LayerStyle>)
    private class LayerStyle(val color: Color, val stroke: Stroke)
}
