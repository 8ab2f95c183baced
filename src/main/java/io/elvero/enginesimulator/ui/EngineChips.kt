/*
 * Lays out an engine's aspiration and redline chips in a row that wraps to a new line when both do
 * not fit, and gives the row one combined accessibility text. EngineChipsRow measures each chip's
 * preferred width and passes the widths to engineChipPlacement, which returns a line and x
 * position for each chip. The row then stacks the lines using the same gap it uses between chips.
 * When a probe is supplied through LocalSheetLayoutProbe, each chip reports its root bounds and
 * whether its text overflowed.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

/**
 * Null by default, so chips attach no layout or text callbacks unless an ancestor provides a
 * probe.
 */
internal val LocalSheetLayoutProbe = staticCompositionLocalOf<SheetLayoutProbe?> { null }

@Composable
internal fun EngineChipsRow(
    engineKey: String,
    texts: EngineChipTexts,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below one half selects the dark palettes.
    val dark = scheme.surface.luminance() < 0.5f
    val aspirationPalette = EngineChipColors.palette(texts.turbo, dark)
    // The redline chip always uses the non-turbo palette, whatever the engine's aspiration.
    val redlinePalette = EngineChipColors.palette(turbo = false, dark = dark)
    // Index 0 tags the aspiration chip and index 1 the redline chip, matching the child order in
    // Layout below.
    val testTags = EngineChipsModel.testTags(engineKey)
    val aspirationTag = testTags[0]
    val redlineTag = testTags[1]
    val labelStyle = engineChipTextStyle(MaterialTheme.typography.labelSmall)
    val spacing = with(LocalDensity.current) { 4.dp.roundToPx() }
    // Children are placed by index, so the order of EngineChip calls in Layout decides which slot
    // each chip gets.
    val measurePolicy = remember(spacing) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
            val childConstraints = Constraints(maxWidth = maxWidth)
            // A chip wider than the available width is squeezed to that width and its text wraps
            // inside it.
            val desiredWidths = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE).coerceAtMost(maxWidth) }
            val slots = engineChipPlacement(desiredWidths, spacing, maxWidth)
            val placeables = measurables.mapIndexed { index, measurable ->
                measurable.measure(childConstraints.copy(minWidth = 0, maxWidth = slots[index].width))
            }
            val lines = slots.indices.groupBy { slots[it].line }
            val lineHeights = lines.mapValues { (_, indices) -> indices.maxOf { placeables[it].height } }
            // lineTops[n] is the top of line n, because line numbers run from 0 without gaps. For
            // example, line heights 20 and 18 with a 4px gap give tops 0, 24 and 46.
            val lineTops = buildList {
                var y = 0
                add(y)
                lineHeights.keys.sorted().forEach {
                    y += lineHeights.getValue(it) + spacing
                    add(y)
                }
            }
            val totalWidth = slots.indices.maxOfOrNull { slots[it].x + placeables[it].width} ?: 0
            // Drops the trailing gap: 46 - 4 = 42 in that example. With no children, the result is
            // negative and minHeight replaces it.
            val totalHeight = (lineTops.getOrNull(lineHeights.size) ?: spacing) - spacing
            layout(
                width = totalWidth.coerceIn(constraints.minWidth, maxWidth),
                height = totalHeight.coerceAtLeast(constraints.minHeight),
            ) {
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(
                        x = slots[index].x,
                        y = lineTops[slots[index].line],
                    )
                }
            }
        }
    }
    Layout(
        content = {
            EngineChip(text = texts.aspiration, palette = aspirationPalette, style = labelStyle, tag = aspirationTag)
            EngineChip(text = texts.redline, palette = redlinePalette, style = labelStyle, tag = redlineTag)
        },
        modifier = modifier.semantics { text = AnnotatedString(texts.accessibility) },
        measurePolicy = measurePolicy,
    )
}

@Composable
private fun EngineChip(
    text: String,
    palette: EngineChipPalette,
    style: TextStyle,
    tag: String,
) {
    val probe = LocalSheetLayoutProbe.current
    // A plain local that onTextLayout sets during measurement. The position callback reads it
    // after placement, so the report carries that layout's overflow flag.
    var hasVisualOverflow = false
    Box(
        modifier = Modifier
            .testTag(tag)
            .clearAndSetSemantics {}
            .background(
                Color(palette.background.toLong() or 0xFF00_0000L),
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 7.dp, vertical = 1.dp)
            .then(
                probe?.let {
                    Modifier.onGloballyPositioned { coordinates ->
                        it.report(tag, coordinates.layoutBounds(), hasVisualOverflow)
                    }
                } ?: Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color(palette.foreground.toLong() or 0xFF00_0000L),
            style = style,
            onTextLayout = probe?.let { { result: TextLayoutResult -> hasVisualOverflow = result.hasVisualOverflow } },
        )
    }
}

internal fun engineChipTextStyle(base: TextStyle): TextStyle =
    base.copy(fontWeight = FontWeight.SemiBold, lineBreak = sheetLineBreak)

internal fun engineChipPlacement(widths: List<Int>, gap: Int, maxWidth: Int): List<EngineChipSlot> {
    var line = 0
    var x = 0
    return widths.mapIndexed { index, desiredWidth ->
        val width = desiredWidth.coerceAtMost(maxWidth)
        if (index > 0 && x > 0 && x + gap + width > maxWidth) {
            line += 1
            x = 0
        }
        // The first chip on a line starts at 0 with no leading gap. After a 40px chip, the next
        // one starts at 44.
        val slotX = if (x == 0) 0 else x + gap
        x = slotX + width
        EngineChipSlot(line = line, x = slotX, width = width)
    }
}

// Bounds of this layout in root coordinates, built from its root position and size.
internal fun LayoutCoordinates.layoutBounds(): Rect =
    Rect(offset = positionInRoot(), size = size.toSize())
