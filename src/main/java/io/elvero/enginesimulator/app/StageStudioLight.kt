/*
 * Turns studio lighting settings into renderer values: direct-light intensities and directions,
 * exposure, the environment file name, and irradiance as 27 spherical-harmonic floats. Every SH
 * array is interleaved as channel + 3 * coefficient. hemisphereSh, environmentSh, add and
 * evaluateSh all share that layout, so their results can be summed and evaluated together.
 */
package io.elvero.enginesimulator.app

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object StageStudioLight {
	const val ENVIRONMENT_BYTES = 65538
	private const val HALF_SUBNORMAL = 5.9604645e-8f // 2^-24
	const val SH_FLOATS = 9 * 3
	const val LEGACY_IBL_INTENSITY = 42_000f
	const val LEGACY_ENV_INTENSITY = 0.82f
	val THEME_KEYS = listOf("clean", "night", "pit", "blueprint")

	/**
	 * Negative intensity counts as zero; for example, intensity 2 at exposure 0.5 gives 4.
	 */
	fun lux(intensity: Float, exposure: Float) = max(0f, intensity) / exposure

	/**
	 * Negates and normalises a direction, so (0, 2, 0) gives (0, -1, 0); a zero or non-finite
	 * length falls back to straight down.
	 */
	fun travel(direction: FloatArray): FloatArray {
		val length = sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2])
		if (!length.isFinite() || length == 0f) return floatArrayOf(0f, -1f, 0f)
		return floatArrayOf(-direction[0] / length, -direction[1] / length, -direction[2] / length)
	}

	// Scaled so that LEGACY_ENV_INTENSITY maps to about LEGACY_IBL_INTENSITY.
	fun iblIntensity(environmentIntensity: Float) = max(0f, environmentIntensity) * 51_219.51f

	// Log2 of the tone-mapping exposure; non-finite or non-positive values give EV 0.
	fun exposureEv(toneMappingExposure: Float): Float =
		if (!toneMappingExposure.isFinite() || toneMappingExposure <= 0f) 0f
		else (ln(toneMappingExposure.toDouble()) / ln(2.0)).toFloat()

	/**
	 * Example: white sky, black ground, intensity PI and luminance 1 give sh[c] = sh[3 + c] = 0.5,
	 * which evaluateSh turns into 1 looking up (y = 1) and 0 looking down. Only the first six
	 * floats are set; the rest stay zero.
	 */
	fun hemisphereSh(sky: FloatArray, ground: FloatArray, intensity: Float, iblLuminance: Float): FloatArray {
		val sh = FloatArray(SH_FLOATS)
		if (iblLuminance <= 0f || !iblLuminance.isFinite()) return sh
		// Band 0 and the first band-1 term of a two-colour hemisphere, normalised by PI and the IBL luminance.
		val scale = max(0f, intensity) / (PI.toFloat() * iblLuminance)
		for (channel in 0 until 3) {
			sh[channel] = 0.5f * (sky[channel] + ground[channel]) * scale
			sh[3 + channel] = 0.5f * (sky[channel] - ground[channel]) * scale
		}
		return sh
	}

	fun halfToFloat(bits: Int): Float {
		// Bit 15 is the sign, bits 10 to 14 the exponent biased by 15 and bits 0 to 9 the
		// mantissa; 0x3C00 has exponent 15 and mantissa 0, so it decodes to 1.0.
		val sign = if (bits and 0x8000 != 0) -1f else 1f
		val exponent = bits ushr 10 and 0x1f
		val mantissa = bits and 0x03ff
		return when (exponent) {
			0 -> sign * mantissa * HALF_SUBNORMAL
			0x1f -> if (mantissa == 0) sign * Float.POSITIVE_INFINITY else Float.NaN
			else -> sign * (1f + mantissa / 1024f) * 2f.pow(exponent - 15)
		}
	}

	// Projects an equirectangular image of little-endian half-float RGB pixels (6 bytes each) onto
	// nine SH coefficients per channel, filtered with the cosine lobe.
	fun environmentSh(asset: ByteArray, width: Int = 128, height: Int = 64): FloatArray? {
		// Pixels are row-major at six bytes each, so the default 128 by 64 image needs 49152
		// bytes; any bytes beyond that are ignored.
		if (asset.size < width * height * 6) return null
		val coefficients = DoubleArray(SH_FLOATS)
		for (row in 0 until height) {
			// Rows sample the polar angle from 0 to PI at pixel centres, so row 0 lies near +Y,
			// and columns sweep azimuth from -PI to PI; each sample is weighted by its pixel's
			// solid angle.
			val polar = (row + 0.5) / height * PI
			val sinPolar = sin(polar)
			val cosPolar = cos(polar)
			val solidAngle = 2.0 * PI / width * (PI / height) * sinPolar
			for (column in 0 until width) {
				val azimuth = 2.0 * PI * ((column + 0.5) / width - 0.5)
				val x = sinPolar * cos(azimuth)
				val y = cosPolar
				val z = sinPolar * sin(azimuth)
				val basis = doubleArrayOf(
					0.282095,
					0.488603 * y,
					0.488603 * z,
					0.488603 * x,
					1.092548 * x * y,
					1.092548 * y * z,
					0.315392 * (3.0 * z * z - 1.0),
					1.092548 * x * z,
					0.546274 * (x * x - y * y),
				)
				val pixel = (row * width + column) * 6
				for (channel in 0 until 3) {
					val offset = pixel + channel * 2
					val bits = (asset[offset].toInt() and 0xff) or ((asset[offset + 1].toInt() and 0xff) shl 8)
					val radiance = halfToFloat(bits).toDouble()
					// A single infinite or NaN texel rejects the whole environment.
					if (!radiance.isFinite()) return null
					for (coefficient in basis.indices) {
						coefficients[channel + 3 * coefficient] += radiance * basis[coefficient] * solidAngle
					}
				}
			}
		}
		// Folding the cosine-lobe factors and the basis constants in here lets evaluateSh use the
		// bare polynomials.
		val cosineLobe = doubleArrayOf(1.0, 2.0 / 3.0, 2.0 / 3.0, 2.0 / 3.0, 0.25, 0.25, 0.25, 0.25, 0.25)
		val basisScale = doubleArrayOf(0.282095, 0.488603, 0.488603, 0.488603, 1.092548, 1.092548, 0.315392, 1.092548, 0.546274)
		return FloatArray(SH_FLOATS) { index ->
			(coefficients[index] * cosineLobe[index / 3] * basisScale[index / 3]).toFloat()
		}
	}

	// Second-order irradiance evaluation.
	fun evaluateSh(sh: FloatArray, x: Float, y: Float, z: Float, channel: Int): Float {
		val basis = floatArrayOf(
			1f, y, z, x, x * y, y * z, 3f * z * z - 1f, z * x, x * x - y * y,
		)
		var value = 0f
		for (ii in basis.indices) value += sh[channel + ii * 3] * basis[ii]
		// Negative sums are clamped to zero.
		return max(0f, value)
	}

	fun environmentFile(lighting: StageStudioLighting): String {
		val trimmed = lighting.environmentId.trim()
		if (trimmed.isNotEmpty()) return if (trimmed.endsWith(".rgb16f")) trimmed else "$trimmed.rgb16f"
		// A theme outside THEME_KEYS falls back to "clean". Theme 1 gives
		// "studio-env-night.rgb16f", and environmentId "hall" gives "hall.rgb16f".
		val key = THEME_KEYS.getOrElse(lighting.theme) { THEME_KEYS[0] }
		return "studio-env-$key.rgb16f"
	}

	fun add(a: FloatArray, b: FloatArray): FloatArray = FloatArray(SH_FLOATS) { i -> a[i] + b[i] }

	// Photometric exposure for the given aperture, shutter time and ISO sensitivity.
	fun cameraExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float): Float =
		1f / (aperture * aperture / shutterSpeed * 100f / sensitivity * 1.2f)
}
