package io.elvero.enginesimulator.ui

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.PathParser
import io.elvero.enginesimulator.cockpit.TelltaleKind
import io.elvero.enginesimulator.design.toComposeColor
import kotlin.math.ceil

/**
 * Native renderer beside [TelltaleLook]: parses a [TelltaleKind]'s path shapes once and draws every
 * shape onto a framework [Canvas] in design units by its paint role.
 */
internal class TelltaleArt(
    kind: TelltaleKind,
    typeface: Typeface,
) {
    /**
     * The kind's shapes; [paths] holds the parsed path of each [TelltaleLook.PathShape] at the same
     * index, null for the other shapes.
     */
    private val shapes: List<TelltaleLook.Shape> = TelltaleLook.shapes(kind)
    /**
     * Parsed once at construction; index i matches shapes[i], which draw relies on when it looks
     * paths up by index.
     */
    private val paths: List<Path?> =
        shapes.map { shape ->
            when (shape) {
                is TelltaleLook.PathShape ->
                    PathParser().parsePathString(shape.d).toPath().asAndroidPath()
                else -> null
            }
        }

    private val fill =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /** Colour that [TelltaleLook.Paint.CUT] strokes take while lit. */
    private val cut = TelltaleLook.cut.toComposeColor().toArgb()

    /**
     * Draws every shape by its paint role. [TelltaleLook.Paint.FILL] is filled with [color] when [on]
     * and always stroked with [color]; [TelltaleLook.Paint.LINE] is stroked with [color];
     * [TelltaleLook.Paint.CUT] is stroked with [cut] when [on], else [color];
     * [TelltaleLook.Paint.TEXT] is drawn as text in [color].
     */
    fun draw(
        canvas: Canvas,
        color: Int,
        on: Boolean,
    ) {
        shapes.forEachIndexed { i, shape ->
            val fillColor =
                when (shape.paint) {
                    // Unlit FILL shapes show only their outline; the fill appears only when on.
                    TelltaleLook.Paint.FILL -> if (on) color else null
                    TelltaleLook.Paint.TEXT -> color
                    else -> null
                }
            val strokeColor = when (shape.paint) {
                TelltaleLook.Paint.LINE, TelltaleLook.Paint.FILL -> color
                TelltaleLook.Paint.CUT -> if (on) cut else color
                // Text gets no stroke; the TextShape branch below draws it with the text paint and
                // ignores both colours.
                TelltaleLook.Paint.TEXT -> null
            }
            when (shape) {
                is TelltaleLook.PathShape -> {
                    paint(
                        fillColor = fillColor,
                        strokeColor = strokeColor,
                    ) { canvas.drawPath(checkNotNull(paths[i]), it) }
                }
                is TelltaleLook.CircleShape -> {
                    paint(
                        fillColor = fillColor,
                        strokeColor = strokeColor,
                    ) { canvas.drawCircle(shape.cx.toFloat(), shape.cy.toFloat(), shape.r.toFloat(), it) }
                }
                is TelltaleLook.RectShape -> {
                    // save/restore keeps the optional rotation from leaking into later shapes.
                    canvas.save()
                    shape.rotation?.let { rotation ->
                        canvas.rotate(rotation.degrees.toFloat(), rotation.cx.toFloat(), rotation.cy.toFloat())
                    }
                    rect.set(
                        shape.x.toFloat(),
                        shape.y.toFloat(),
                        (shape.x + shape.width).toFloat(),
                        (shape.y + shape.height).toFloat(),
                    )
                    val radius = shape.radius.toFloat()
                    paint(
                        fillColor = fillColor,
                        strokeColor = strokeColor,
                    ) { canvas.drawRoundRect(rect, radius, radius, it) }
                    canvas.restore()
                }
                is TelltaleLook.TextShape -> {
                    text.color = color
                    // The baseline is shifted so the glyphs' vertical centre sits on y: with
                    // ascent -8 and descent 2 the baseline moves to y + 3.
                    canvas.drawText(shape.text, shape.x.toFloat(), shape.y.toFloat() - (text.fontMetrics.ascent + text.fontMetrics.descent) / 2f, text)
                }
            }
        }
    }

    /** Draws with the fill paint, then with the stroke paint, for each colour that is set. */
    private inline fun paint(
        fillColor: Int?,
        strokeColor: Int?,
        draw: (Paint) -> Unit,
    ) {
        if (fillColor != null) {
            fill.color = fillColor
            draw(fill)
        }
        if (strokeColor != null) {
            stroke.color = strokeColor
            draw(stroke)
        }
    }

    private val stroke =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // In design units, scaled by the canvas; glow pads by ceil(1.2 × scale) so the stroke
            // fits inside the bitmap.
            strokeWidth = TelltaleLook.STROKE_WIDTH.toFloat()
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    private val text =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = TelltaleLook.textType.size.toFloat()
            // Paint.letterSpacing is in ems, so tracking is divided by the text size: tracking 1
            // at size 10 gives 0.1.
            letterSpacing = (TelltaleLook.textType.tracking / TelltaleLook.textType.size).toFloat()
            textAlign = Paint.Align.CENTER
        }

    private val rect = RectF()

    /**
     * The lit-lamp emission: draws the lit art in white at [scale], blurs its alpha by [sigmaPx] and
     * returns it as a white-tinted [CssShadow.Layer], or null when the bitmap would be empty.
     */
    fun glow(
        scale: Float,
        sigmaPx: Float,
    ): CssShadow.Layer? {
        val margin = CssShadow.marginPx(sigmaPx)
        val pad = margin + ceil(1.2 * scale).toInt()
        // The art spans 14 design units; scale 2 with a 6 px margin gives pad 6 + 3 = 9 and size
        // 28 + 18 = 46.
        val size = ceil(14.0 * scale).toInt() + pad * 2
        // Bitmap.createBitmap throws on a non-positive size.
        if (size <= 0) return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Translating before scaling keeps the pad in pixels rather than design units.
        canvas.translate(pad.toFloat(), pad.toFloat())
        canvas.scale(scale, scale)
        // Drawn in white at full strength; only the alpha is kept, and the tint recolours it.
        draw(canvas, android.graphics.Color.WHITE, on = true)
        val radius = CssShadow.blurMaskRadiusPx(sigmaPx)
        // A zero radius sets no mask filter, so the alpha is extracted unblurred.
        val blurred = Paint().apply { if (radius > 0f) maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) }
        val offset = IntArray(2)
        // offset receives where the blurred alpha sits relative to the source bitmap, negative
        // when the blur grows it.
        val alpha = bitmap.extractAlpha(blurred, offset)
        bitmap.recycle()
        // Subtracting pad makes the offset relative to the art's origin instead of the padded
        // bitmap's corner.
        return CssShadow.Layer(
            alpha.asImageBitmap(),
            (offset[0] - pad).toFloat(),
            (offset[1] - pad).toFloat(),
            ColorFilter.tint(Color.White),
        )
    }
}
