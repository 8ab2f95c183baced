package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The two app-specific glyphs — Palette and Check — built as Lucide-style
 * [ImageVector]s from Lucide path data through the Compose [PathParser], with
 * Lucide's render attributes (stroke width 2, round caps, round joins,
 * 24×24 viewport).
 */
object StudioIcons {

    /** The Lucide palette glyph: body outline plus the four colour-sample dots
     *  (each dot a [DOT_RADIUS]-radius circle centred at the coordinate,
     *  filled with the stroke colour). */
    @Suppress("LongMethod")
    val palette: ImageVector by lazy {
        // Built on first access, so the path strings are parsed once per glyph.
        lucide(
            name = "palette",
            strokes = listOf(
                "M12 22a1 1 0 0 1 0-20 10 9 0 0 1 10 9 5 5 0 0 1-5 5h-2.25" +
                    "a1.75 1.75 0 0 0-1.4 2.8l.3.4a1.75 1.75 0 0 1-1.4 2.8z"
            ),
            dots = listOf(13.5 to 6.5, 17.5 to 10.5, 6.5 to 12.5, 8.5 to 7.5)
        )
    }

    /** The Lucide check glyph. */
    val check: ImageVector by lazy {
        lucide(name = "check", strokes = listOf("M20 6 9 17l-5-5"), dots = emptyList())
    }

    /** Lucide dot radius. */
    private const val DOT_RADIUS = 1.5

    /**
     * The Lucide 24×24 stroke-style builder: every stroke path at width 2
     * with round caps and joins, every dot rendered as a small closed circle
     * drawn from two arcs, all in black.
     */
    private fun lucide(
        name: String,
        strokes: List<String>,
        dots: List<Pair<Double, Double>>
    ): ImageVector = ImageVector.Builder(
        name = "lucide.$name",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // Each stroke string becomes its own path with identical width, cap and join.
        strokes.forEach { d ->
            addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        dots.forEach { (x, y) ->
            val r = DOT_RADIUS
            // Two half-circle arcs, because an SVG arc whose start and end coincide draws nothing.
            // Example: (13.5, 6.5) starts at (12.0, 6.5), arcs 3.0 right, then 3.0 back.
            val data = "M${x - r} ${y}a$r $r 0 1 0 ${r * 2} 0a$r $r 0 1 0 ${-r * 2} 0z"
            // Fill only, no stroke, so the dot stays at radius 1.5 instead of growing by half the
            // stroke width.
            addPath(pathData = PathParser().parsePathString(data).toNodes(), fill = SolidColor(Color.Black))
        }
    }.build()
}
