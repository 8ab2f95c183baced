package io.elvero.enginesimulator.ui

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.toComposeColor

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/**
 * Approximation raster des ombres portées CSS (blur, spread, inset) pour Compose :
 * - ombre externe : rect décalé et étendu par le spread, flouté par
 *   `BlurMaskFilter(NORMAL)` dans un bitmap alpha couvrant l'étendue + la marge ;
 * - ombre interne : anneau EVEN_ODD autour du vide (rect intérieur décalé et
 *   rétréci du spread), flouté puis effacé hors du rect intérieur arrondi.
 * L'image est un masque alpha, teinté à la couleur de l'ombre au dessin.
 */
object CssShadow {
    /** Sigma d'écran → rayon de `BlurMaskFilter` (cf [TachGlow]). */
    fun blurMaskRadiusPx(sigmaPx: Float): Float = when {
        sigmaPx <= 0.5f -> 0f // ombre dure ou presque : pas de flou
        else -> TachGlow.blurMaskRadius(sigmaPx)
    }

    /** Marge de rendu de l'image en px autour du sujet : 3σ arrondi au-dessus, plus 1. */
    fun marginPx(sigmaPx: Float): Int = ceil(3.0 * sigmaPx).toInt() + 1

    /** Rayon de coin après spread, logique CSS : spread positif plus grand que le
     *  rayon = interpolation cubique, spread négatif = rayon réduit, jamais sous zéro. */
    fun spreadRadius(radius: Float, spread: Float): Float =
        if (spread >= 0f && (radius >= spread || spread == 0f)) radius + spread
        else if (spread > 0f) radius + spread * (1f + (radius / spread - 1f).pow(3))
        else maxOf(0f, radius + spread)

    /** Image d'ombre alpha, sa position et sa teinte. */
    class Layer(val image: ImageBitmap, val left: Float, val top: Float, val tint: ColorFilter)

    /**
     * Rend une ombre en `Layer` (ancré à l'origine de l'élément, px de canvas), ou `null`
     * si elle ne porte rien.
     *
     * @param radius coin arrondi CSS, en px d'écran (mêmes unités que width/height)
     * @param border bord de l'élément en px (découpe le vide d'une ombre `inset`)
     * @param density facteur d'échelle dp→px pour blur/décalage/spread
     */
    fun render(
        shadow: DTShadow,
        width: Float,
        height: Float,
        radius: Float,
        border: Float,
        density: Float,
    ): Layer? {
        // An empty element or a fully transparent color has nothing to draw.
        if (width <= 0f || height <= 0f || shadow.color.a <= 0.0) return null
        val tint = shadow.color.toComposeColor()
        // Blur 8 dp at density 2 gives sigma 8 px and margin ceil(24) + 1 = 25 px.
        val sigma = sigmaPx(shadow.blur, density)
        val mask = blurMaskRadiusPx(sigma)
        val margin = marginPx(sigma)
        val ox = (shadow.x * density).toFloat()
        val oy = (shadow.y * density).toFloat()
        val spread = (shadow.spread * density).toFloat()

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // With a zero radius no mask filter is set, so the edge stays hard.
        if (mask > 0f) paint.maskFilter = BlurMaskFilter(mask, BlurMaskFilter.Blur.NORMAL)

        if (!shadow.inset) {
            // Étendue = rect décalé et étendu par le spread ; le canvas de masque est dimensionné dessus.
            val extent = RectF(
                ox - spread,
                oy - spread,
                ox + width + spread,
                oy + height + spread,
            )
            // A negative spread can shrink the shape to nothing, and then no layer is returned.
            if (extent.width() <= 0f || extent.height() <= 0f) return null
            // The radius is clamped to the element before spreading and to the extent after it, so
            // corners never overlap.
            val shapeRadius = clampRadius(spreadRadius(clampRadius(radius, width, height), spread), extent.width(), extent.height())
            val (bitmap, canvas) = bitmapOver(extent, margin)
            val path = Path().apply { addRoundRect(extent, shapeRadius, shapeRadius, Path.Direction.CW) }
            canvas.drawPath(path, paint)
            // The position repeats the floored origin from bitmapOver, so the image lands where
            // the canvas was translated.
            return Layer(bitmap.asImageBitmap(), floor(extent.left - margin), floor(extent.top - margin), ColorFilter.tint(tint))
        }

        // Inset : anneau autour du vide, flouté puis limité au rect intérieur.
        val inner = RectF(border, border, width - border, height - border)
        if (inner.width() <= 0f || inner.height() <= 0f) return null
        // The inner corner is the outer radius reduced by the border, never below zero.
        val innerRadius = clampRadius(maxOf(0f, clampRadius(radius, width, height) - border), inner.width(), inner.height())
        // Vide = rect intérieur décalé de l'offset et rétréci du spread.
        val hole = RectF(inner.left + ox + spread, inner.top + oy + spread, inner.right + ox - spread, inner.bottom + oy - spread)
        // Marge du rect englobant : couvre flou, décalage et spread.
        val outer = margin.toFloat() + abs(ox) + abs(oy) + abs(spread) + 1f
        // Canvas sur le rect intérieur plus la marge de flou.
        val (bitmap, canvas) = bitmapOver(inner, margin)
        val ring = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(inner.left - outer, inner.top - outer, inner.right + outer, inner.bottom + outer, Path.Direction.CW)
            // When the spread collapses the hole, it is skipped and the whole inner area is
            // shadowed.
            if (hole.width() > 0f && hole.height() > 0f) {
                // The hole radius shrinks by the spread, the same way the outer shape does with a
                // negative spread.
                val holeRadius = clampRadius(maxOf(0f, innerRadius - spread), hole.width(), hole.height())
                addRoundRect(
                    hole,
                    holeRadius,
                    holeRadius,
                    Path.Direction.CW,
                )
            }
        }
        canvas.drawPath(ring, paint)
        // Efface tout ce qui déborde du rect intérieur arrondi : l'ombre reste DEDANS.
        val clip = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(inner.left - outer, inner.top - outer, inner.right + outer, inner.bottom + outer, Path.Direction.CW)
            addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW)
        }
        // CLEAR erases the blur that spilled outside the rounded inner rect, so it must run after
        // the ring is drawn.
        canvas.drawPath(clip, Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) })
        return Layer(bitmap.asImageBitmap(), floor(inner.left - margin), floor(inner.top - margin), ColorFilter.tint(tint))
    }

    /** Bitmap alpha de l'étendue du sujet + marge de flou, et canvas recentré dessus. */
    private fun bitmapOver(extent: RectF, margin: Int): Pair<Bitmap, Canvas> {
        val left = floor(extent.left - margin)
        val top = floor(extent.top - margin)
        // Left and top are floored and right and bottom are ceiled, so the bitmap covers the
        // extent in whole pixels.
        val right = kotlin.math.ceil(extent.right + margin)
        val bottom = kotlin.math.ceil(extent.bottom + margin)
        // ALPHA_8 stores only coverage, and the color comes from the tint at draw time. Each side
        // is at least one pixel.
        val bitmap = Bitmap.createBitmap(
            (right - left).toInt().coerceAtLeast(1),
            (bottom - top).toInt().coerceAtLeast(1),
            Bitmap.Config.ALPHA_8,
        )
        // The translation lets callers draw in element coordinates.
        val canvas = Canvas(bitmap).apply { translate(-left, -top) }
        return bitmap to canvas
    }

    /**
     * A negative width or height makes the result 0.
     */
    private fun clampRadius(radius: Float, width: Float, height: Float): Float =
        radius.coerceAtMost(minOf(width, height) / 2f).coerceAtLeast(0f)

    /** Sigma d'écran en px : blur CSS / 2, converti dp → px. */
    fun sigmaPx(blurDp: Double, density: Float): Float = (blurDp / 2.0 * density).toFloat()
}
