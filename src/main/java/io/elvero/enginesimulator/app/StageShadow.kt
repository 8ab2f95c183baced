/*
 * Builds the flat elliptical floor shadows of a viewport scene and the one mesh they share. from
 * turns the scene's contact shadow and packed rail-shadow values into records, disk builds a
 * unit-disk triangle fan, and each record's world matrix stretches and moves that disk onto its
 * ellipse.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportScene
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal data class StageShadow(val x: Float, val y: Float, val z: Float, val radiusX: Float, val radiusZ: Float, val opacity: Float, val frontOnly: Boolean) {
	/**
	 * Column-major 4x4 transform with translation in the last column: it scales the unit disk by
	 * radiusX along X and radiusZ along Z, keeps Y, then moves it to (x, y, z).
	 */
	fun world() = floatArrayOf(radiusX, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, radiusZ, 0f, x, y, z, 1f)

	companion object {
		const val SEGMENTS = 48

		fun from(info: NativeViewportScene): List<StageShadow>? {
			val values = info.railShadows
			// Values come in sixes (x, y, z, radiusX, radiusZ, opacity); a ragged length, or any
			// value that is not finite as a Double or as a Float, rejects the whole list.
			if (values.size % 6 != 0 || values.any { !it.isFinite() || !it.toFloat().isFinite() }) return null
			val found = mutableListOf<StageShadow>()
			// The contact shadow comes first and is added only when both of its radii are
			// positive.
			if (info.contactShadowX > 0 && info.contactShadowZ > 0) {
				found += StageShadow(0f, 0.002f, 0f, info.contactShadowX.toFloat(), info.contactShadowZ.toFloat(), 1f, frontOnly = false)
			}
			for (offset in 0 until values.size step 6) {
				if (values[offset + 3] <= 0.0 || values[offset + 4] <= 0.0 || values[offset + 5] !in 0.0..1.0) return null
				found += StageShadow(
					values[offset].toFloat(),
					values[offset + 1].toFloat(),
					values[offset + 2].toFloat(),
					values[offset + 3].toFloat(),
					values[offset + 4].toFloat(),
					values[offset + 5].toFloat(),
					frontOnly = true,
				)
			}
			return found
		}

		// Triangle fan of the unit disk in the XZ plane: position, normal and UV per vertex.
		fun disk(): FloatArray {
			val vertexLength = 8
			val step = 2.0 * PI / SEGMENTS
			// 48 segments times 3 vertices times 8 floats gives 1152 floats.
			val values = FloatArray(SEGMENTS * 3 * vertexLength)
			var offset = 0
			repeat(SEGMENTS) { side ->
				val a0 = side * step
				val a1 = (side + 1) * step
				diskVertex(values, offset, 0f, 0f)
				offset += vertexLength
				// Negating the sine makes each triangle wind counter-clockwise as seen from +Y,
				// which matches the stored up normal.
				diskVertex(values, offset, cos(a0).toFloat(), -sin(a0).toFloat())
				offset += vertexLength
				diskVertex(values, offset, cos(a1).toFloat(), -sin(a1).toFloat())
				offset += vertexLength
			}
			return values
		}

		private fun diskVertex(values: FloatArray, offset: Int, x: Float, z: Float) {
			floatArrayOf(x, 0f, z, 0f, 1f, 0f, x * 0.5f + 0.5f, z * 0.5f + 0.5f)
				.copyInto(values, offset)
		}
	}
}
