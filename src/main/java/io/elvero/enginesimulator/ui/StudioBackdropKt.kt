@file:JvmName("StudioBackdropKt")

package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag

import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.persistence.StudioTheme

/**
 * Each backdrop's tag adds a dot and the theme id to this base.
 */
const val STUDIO_BACKDROP_TAG = "studioBackdrop"

/**
 * One shared painter for layers with nothing to draw.
 */
private val NO_PAINT: DrawScope.() -> Unit = {}

fun studioBackdropTag(theme: StudioTheme): String = "$STUDIO_BACKDROP_TAG.${theme.id}"

/** Fills its allocation with the theme's backdrop: the ground color, then the theme's layers. */
@Composable
public fun StudioBackdrop(theme: StudioTheme, modifier: Modifier = Modifier) {
  val look = StudioBackdropLook.of(theme)
  // Keyed on look, so the cache block is rebuilt when the look changes; drawWithCache also reruns
  // it when the size changes.
  val backdrop = remember<CacheDrawScope.() -> DrawResult>(look) {
    {
      // Painters are built here once per size, not on every frame.
      val ground = look.ground.toComposeColor()
      // Paint the layers in reverse list order, over the ground.
      val layers = look.layers.asReversed().map { layer ->
        backdropPainter(layer = layer, size = size, pxPerDp = density)
      }
      onDrawBehind {
        // The ground fills the whole canvas first, so translucent layers blend over it.
        drawRect(ground)
        for (paint in layers) paint(this)
      }
    }
  }
  Spacer(modifier.drawWithCache(backdrop).testTag(studioBackdropTag(theme)))
}

/**
 * The painter for one backdrop layer on a canvas of [size]; dp lengths are converted with
 * [pxPerDp]. An empty canvas paints nothing.
 */
private fun backdropPainter(
  layer: BackdropLayer,
  size: androidx.compose.ui.geometry.Size,
  pxPerDp: Float,
): DrawScope.() -> Unit {
  val canvasWidth = size.width.toDouble()
  val canvasHeight = size.height.toDouble()
  // Written as a negation so that NaN sizes also paint nothing.
  if (!(canvasWidth > 0.0 && canvasHeight > 0.0)) return NO_PAINT
  return when (layer) {
    is BackdropLayer.Radial -> {
      val (radiusX, radiusY) = StudioBackdropLook.radialRadii(
        width = canvasWidth,
        height = canvasHeight,
        atX = layer.atX,
        atY = layer.atY,
      )
      val center = Offset(
        x = (canvasWidth * layer.atX).toFloat(),
        y = (canvasHeight * layer.atY).toFloat(),
      )
      // The brush is a circle of radiusX; the vertical radius comes from the scale below.
      val brush = Brush.radialGradient(
        colorStops = *layer.stops.composeStops(),
        center = center,
        radius = radiusX.toFloat(),
      )
      // Example: radii 200 and 100 give 0.5, squashing the circle to half height.
      val yScale = (radiusY / radiusX).toFloat()
      // Under the scale, y maps to c + (y - c) * s. So the canvas 0..H needs a rect from c - c/s,
      // spanning H/s. Example: H 400, c 100, s 0.5 gives top -100 and height 800, which maps back
      // to 0..400.
      val scaleTop = center.y - center.y / yScale
      val scaleBand = Size(size.width, canvasHeight.toFloat() / yScale);
      {
        // Compose has no elliptical radial brush: scale the circular gradient vertically about
        // the center to the second radius; the rect is compensated to still cover the canvas.
        val context = drawContext
        val parentSize = context.size
        // Restored in finally so the scale never leaks into later layers.
        context.canvas.save()
        try {
          context.transform.scale(scaleX = 1f, scaleY = yScale, pivot = center)
          drawRect(brush = brush, topLeft = Offset(0f, scaleTop), size = scaleBand)
        } finally {
          context.canvas.restore()
          context.size = parentSize
        }
      }
    }
    is BackdropLayer.Linear -> {
      // ends holds start x, start y, end x, end y, in px.
      val ends = StudioBackdropLook.linearEnds(
        width = canvasWidth,
        height = canvasHeight,
        angleDegrees = layer.angleDegrees,
      )
      val brush = Brush.linearGradient(
        colorStops = *layer.stops.composeStops(),
        start = Offset(ends[0].toFloat(), ends[1].toFloat()),
        end = Offset(ends[2].toFloat(), ends[3].toFloat()),
      );
      { drawRect(brush) }
    }
    is BackdropLayer.Lines -> {
      val lineColor = layer.color.toComposeColor()
      // layer.line is in dp.
      val lineWidthPx = (layer.line * pxPerDp).toFloat()
      // 90deg lines run vertically, 0deg lines horizontally (counted from the bottom); any other
      // angle is rejected.
      val vertical = layer.angleDegrees == 90.0
      require(vertical || layer.angleDegrees == 0.0) { "grid lines are 0deg or 90deg" }
      // The span across the lines in dp: width for vertical lines, height for horizontal ones.
      val areaPx = (if (vertical) canvasWidth else canvasHeight) / pxPerDp
      val offsets = StudioBackdropLook.lineOffsets(
        extent = areaPx,
        period = layer.period,
        line = layer.line,
      )
      // Offsets are in dp; the lines draw in px.
      val deviceOffsets = offsets.map { (it * pxPerDp).toFloat() };
      {
        for (offsetPx in deviceOffsets) {
          if (vertical) {
            drawRect(
              color = lineColor,
              topLeft = Offset(offsetPx, 0f),
              size = Size(lineWidthPx, size.height),
            )
          } else {
            // The line's bottom edge sits offsetPx above the canvas bottom. Example: height 300,
            // offset 10, width 2 gives top 288.
            drawRect(
              color = lineColor,
              topLeft = Offset(0f, size.height - offsetPx - lineWidthPx),
              size = Size(size.width, lineWidthPx),
            )
          }
        }
      }
    }
  }
}

/** The layer's stops, premultiplied, as Compose color stops. */
private fun List<BackdropStop>.composeStops(): Array<Pair<Float, Color>> =
  StudioBackdropLook.premultipliedStops(this).map { stop ->
    stop.position.toFloat() to stop.color.toComposeColor()
  }.toTypedArray()
