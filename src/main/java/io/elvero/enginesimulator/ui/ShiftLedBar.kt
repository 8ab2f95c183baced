package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.cockpit.LedBarState
import io.elvero.enginesimulator.cockpit.ModeFxController
import io.elvero.enginesimulator.cockpit.ModeFxTimeline
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.toComposeColor
import kotlin.math.min

/**
 * The cockpit's 16-cell shift LED bar. Cell color and per-cell blink come from
 * [ShiftLedBarLook]; a mode cue adds a whole-bar blink and, when its FX asks for
 * it, a chase across the cells. Reduced motion turns the blink off.
 */
@Composable
internal fun ShiftLedBar(
    bar: LedBarState,
    fx: ModeFxController,
    windowWidth: Double,
    modifier: Modifier = Modifier,
) {
    val reducedMotion = LocalReducedMotion.current
    val blinking = bar.blink && !reducedMotion

    // Seconds since the bar started blinking; the clock only ticks while blinking.
    val blinkSeconds = remember { mutableDoubleStateOf(0.0) }
    // Keyed on blinking, so each start or stop restarts the clock from zero and the blink always
    // begins at the same phase. The reset also runs when blinking stops, leaving no stale time
    // behind.
    LaunchedEffect(blinking) {
        blinkSeconds.doubleValue = 0.0
        if (!blinking) return@LaunchedEffect
        // The first frame's time is the origin, so the first value written is 0.0.
        val start = withFrameNanos { it }
        while (true) {
            // Nanoseconds to seconds, e.g. 750_000_000 ns → 0.75 s. This state is read only inside
            // onDrawBehind, so each tick triggers a redraw rather than a recomposition.
            withFrameNanos { now -> blinkSeconds.doubleValue = (now - start) / 1_000_000_000.0 }
        }
    }

    // Cell colors and per-cell blink depend only on the bar state, so they are
    // computed once per state and not inside drawWithCache.
    val cells = remember(bar) { List(ShiftLedBarLook.CELL_COUNT) { ShiftLedBarLook.cell(it, bar) } }
    // Read inside the draw block without being its remember keys.
    val cellsState = rememberUpdatedState(cells)
    // Holders are read through .value in the draw block, so new values reach it without rebuilding
    // the drawWithCache cache.
    val blinkingState = rememberUpdatedState(blinking)
    // The gate gets bar.blink as is, not the reduced-motion-adjusted value.
    val barBlinkState = rememberUpdatedState(bar.blink)
    // Decides per cue whether the chase may be drawn.
    val gate = remember { LedFxGate() }
    val cellGap = ShiftLedBarLook.columnGap(windowWidth)

    Spacer(
        modifier
            .fillMaxWidth()
            .height(10.dp)
            .drawWithCache {
                // Bar width in dp, since the look's geometry works in dp, e.g. 1080 px at density
                // 3 → 360.
                val width = size.width.toDouble() / density
                val cellWidth = (ShiftLedBarLook.cellWidth(width, cellGap) * density).toFloat()
                val cellSize = Size(cellWidth, ShiftLedBarLook.CELL_HEIGHT.dp.toPx())
                val cellTop = ShiftLedBarLook.CELL_TOP.dp.toPx()
                val corner = ShiftLedBarLook.CELL_RADIUS.dp.toPx()
                val cellRadius = CornerRadius(corner)
                val outlineStroke = ShiftLedBarLook.OUTLINE_WIDTH.dp.toPx()
                val stroke = Stroke(outlineStroke)
                // The outline is inset by half the stroke so it stays inside the cell;
                // the radius is kept from going negative.
                val insetSize = Size(cellSize.width - outlineStroke, cellSize.height - outlineStroke)
                // The stroke is centered on its path, so the radius shrinks by half the stroke to
                // match the inset rectangle, e.g. 3 px radius and 2 px stroke → 2 px.
                val insetRadius = CornerRadius((cellRadius.x - outlineStroke / 2f).coerceAtLeast(0f))
                val outline = ShiftLedBarLook.outline.toComposeColor()
                val chaseFill = ShiftLedBarLook.chaseFill.toComposeColor()
                // Per-cell left edges depend only on the bar width.
                val lefts = FloatArray(ShiftLedBarLook.CELL_COUNT)
                for (i in lefts.indices) {
                    val cellLeft = ShiftLedBarLook.cellLeft(i, width, cellGap)
                    lefts[i] = (density * cellLeft).toFloat()
                }
                // A 5px blur shadow of the cell shape, tinted per cell to draw its glow. null → no glow.
                val glow = CssShadow.render(
                    DTShadow(0.0, 0.0, ShiftLedBarLook.GLOW_BLUR, 0.0, DTColor(0xFFFFFF)),
                    cellSize.width,
                    cellSize.height,
                    corner,
                    0f,
                    density,
                )
                // One tint filter per glow color, built on first use.
                val glowFilters = HashMap<DTColor, ColorFilter>(4)
                // Each cell's layer bounds, padded so the glow overflowing the cell isn't clipped.
                val sideRx = (glow?.let { -min(it.left, it.top) } ?: 0f) + 1f
                val panelRects = Array(ShiftLedBarLook.CELL_COUNT) { i ->
                    val left = lefts[i]
                    Rect(left - sideRx, cellTop - sideRx, left + cellSize.width + sideRx, cellTop + cellSize.height + sideRx)
                }
                // Reused for every blinking cell's layer.
                val cellPaint = Paint()
                onDrawBehind {
                    val shownCells = cellsState.value
                    val flickering = blinkingState.value
                    // Whole-bar blink alpha; only cells that blink are dimmed by it.
                    val blinkAlpha = if (flickering) ModeFxTimeline.blinkAlpha(blinkSeconds.doubleValue) else 1f
                    for (i in 0 until ShiftLedBarLook.CELL_COUNT) {
                        val cell = shownCells[i]
                        if (cell.blinks && blinkAlpha < 1f) {
                            // Draw the cell into an offscreen layer composited once at blinkAlpha, so
                            // its overlapping glow, fill and outline are not blended separately.
                            val barCanvas = drawContext.canvas
                            cellPaint.alpha = blinkAlpha
                            barCanvas.saveLayer(panelRects[i], cellPaint)
                            drawCell(this, lefts, glow, glowFilters, cellTop, cellSize, cellRadius, outlineStroke, outline, insetSize, insetRadius, stroke, i, cell)
                            barCanvas.restore()
                        } else {
                            // Full opacity: no layer needed.
                            drawCell(this, lefts, glow, glowFilters, cellTop, cellSize, cellRadius, outlineStroke, outline, insetSize, insetRadius, stroke, i, cell)
                        }
                    }
                    val cue = fx.cue
                    // Short-circuiting means the gate is consulted only while a chase cue is
                    // active. The chase is drawn after all cells so it covers them.
                    if (cue != null && cue.mode.fx.chase && gate.allows(cue.id, barBlinkState.value)) {
                        for (i in 0 until ShiftLedBarLook.CELL_COUNT) {
                            if (ShiftLedBarLook.chaseOn(i, fx.elapsedMs, cue.mode.fx)) {
                                drawRoundRect(chaseFill, topLeft = Offset(lefts[i], cellTop), size = cellSize, cornerRadius = cellRadius)
                            }
                        }
                    }
                }
            },
    )
}

/**
 * Draws one cell: its tinted glow (when the cell has one) beneath the fill, then the
 * inset outline for outlined cells.
 */
private fun drawCell(
    s: DrawScope,
    lefts: FloatArray,
    glow: CssShadow.Layer?,
    glowFilters: HashMap<DTColor, ColorFilter>,
    cellTop: Float,
    cellSize: Size,
    cornerRadius: CornerRadius,
    outlineStroke: Float,
    outline: Color,
    insetSize: Size,
    insetRadius: CornerRadius,
    stroke: Stroke,
    i: Int,
    cell: ShiftLedBarLook.Cell,
) {
    val left = lefts[i]
    val glowColor = cell.glow
    if (glowColor != null && glow != null) {
        // Filters persist for the life of this draw cache, so each glow color is built once, not
        // once per frame.
        val filter = glowFilters.getOrPut(glowColor) {
            ColorFilter.tint(glowColor.toComposeColor())
        }
        s.drawImage(
            glow.image,
            topLeft = Offset(glow.left + left, cellTop + glow.top),
            colorFilter = filter,
        )
    }
    // The fill goes after the glow so the glow shows only where it spills past the cell.
    s.drawRoundRect(color = cell.fill.toComposeColor(), topLeft = Offset(left, cellTop), size = cellSize, cornerRadius = cornerRadius)
    if (cell.outlined) {
        // Offsetting by half the stroke keeps the centered stroke entirely inside the cell.
        s.drawRoundRect(color = outline, topLeft = Offset(left + outlineStroke / 2f, cellTop + outlineStroke / 2f), size = insetSize, cornerRadius = insetRadius, style = stroke)
    }
}
