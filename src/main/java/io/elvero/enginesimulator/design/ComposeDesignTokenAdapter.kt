package io.elvero.enginesimulator.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Adapter file. The layer that converts design tokens into Compose UI types.
 */
fun DTColor.toComposeColor(): Color = Color(r.toFloat(), g.toFloat(), b.toFloat(), a.toFloat())

/**
 * Stops keep their list order and locations unchanged.
 */
fun DTGradient.Linear.toComposeColorStops(): Array<Pair<Float, Color>> =
	stops.map { it.location.toFloat() to it.color.toComposeColor() }.toTypedArray()

/**
 * Converts a linear gradient's angle into compose linearGradient start/end.
 * The gradient line is centred on the canvas and its half-length is the projection of the
 * canvas extents onto the gradient direction. An empty canvas falls back to a vertical line.
 */
fun DTGradient.Linear.toComposeEndpoints(size: Size): Pair<Offset, Offset> {
	val w = size.width.toDouble()
	val h = size.height.toDouble()
	// For a zero or negative side, draw top to bottom through the horizontal centre.
	if (w <= 0 || h <= 0) return Offset(size.width / 2f, 0f) to Offset(size.width / 2f, size.height)

	val r = Math.toRadians(angleDegrees)
	val ux = sin(r)
	val uy = -cos(r)  // 0° = upward. Clockwise.
	// Half-length makes the corners land on the end lines, e.g. 90° on 200×100: ux=1, uy≈0, t=100,
	// giving (0,50) to (200,50).
	val t = (abs(w * ux) + abs(h * uy)) / 2.0

	val cx = w / 2.0
	val cy = h / 2.0
	return Offset((cx - ux * t).toFloat(), (cy - uy * t).toFloat()) to
		Offset((cx + ux * t).toFloat(), (cy + uy * t).toFloat())
}

fun DTGradient.Linear.toComposeBrush(size: Size): Brush {
	val (start, end) = toComposeEndpoints(size)
	return Brush.linearGradient(
		colorStops = toComposeColorStops(),
		start = start,
		end = end,
	)
}
