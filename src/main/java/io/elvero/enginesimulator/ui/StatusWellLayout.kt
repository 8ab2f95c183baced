package io.elvero.enginesimulator.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp

import io.elvero.enginesimulator.design.DTFontDesign
import io.elvero.enginesimulator.design.DTTypography

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Layout helpers for status wells: the CSS-line-box text style, line box heights in whole px and
 * the gear button's minimum width.
 */
internal object StatusWellLayout {
  /** Text centered in its line box, untrimmed, like a CSS line box. */
  val CSS_LINE_BOX = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

  /**
   * Only monospaced designs set a family; others pass null and keep the inherited one. "tnum" is
   * the OpenType tabular figures feature.
   */
  fun textStyle(type: DTTypography, color: Color): TextStyle {
    // A type without a line height throws IllegalStateException here, since the CSS line box needs
    // one.
    val lineHeight = checkNotNull(type.lineHeight)
    return TextStyle(
      color = color,
      fontSize = type.size.sp,
      fontWeight = FontWeight(type.weight),
      fontFamily = if (type.design == DTFontDesign.MONOSPACED) FontFamily.Monospace else null,
      letterSpacing = type.tracking.sp,
      textDirection = TextDirection.Content,
      lineHeight = lineHeight.sp,
      lineHeightStyle = CSS_LINE_BOX,
      fontFeatureSettings = if (type.tabularNumbers) "tnum" else null,
    )
  }

  /** The line box height in whole px: the measured height rounded to whole lines (at least one),
   *  times the line height. */
  fun lineBoxHeightPx(measuredPx: Int, lineHeightPx: Float): Int = (
    max(1, (measuredPx.toFloat() / max(1, ceil(lineHeightPx).toInt())).roundToInt()) *
      lineHeightPx
    ).roundToInt()

  /** The gear button's minimum width in `ch`, i.e. in advances of the digit zero. */
  const val GEAR_MIN_WIDTH_CH = 1.2

  /** The separator dot (U+00B7). */
  const val SEPARATOR = "\u00b7"

  /**
   * Example: a 10px zero advance gives a 12px minimum width.
   */
  fun gearMinWidthPx(zeroAdvancePx: Float): Float = (zeroAdvancePx * GEAR_MIN_WIDTH_CH).toFloat()

}
