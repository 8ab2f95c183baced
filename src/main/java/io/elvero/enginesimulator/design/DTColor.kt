/*
 * Stores colour channels as doubles, built directly or from packed 0xRRGGBB integers.
 */
package io.elvero.enginesimulator.design

data class DTColor(val r: Double, val g: Double, val b: Double, val a: Double = 1.0) {
	/**
	 * Ignores the top byte, so 0xFF8000 gives r 1.0, g about 0.502, b 0.
	 */
	constructor(hex: Int, alpha: Double = 1.0) : this(
		((hex ushr 16) and 0xFF) / 255.0,
		((hex ushr 8) and 0xFF) / 255.0,
		(hex and 0xFF) / 255.0,
		alpha,
	)

	/**
	 * An integer alpha selects this overload, so 128 becomes about 0.502.
	 */
	constructor(hex: Int, alpha8: Int) : this(hex, alpha8 / 255.0)
}
