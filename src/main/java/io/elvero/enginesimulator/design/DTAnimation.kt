/*
 * Holds one animation's keyframes string, duration, delay, easing and looping flag.
 */
package io.elvero.enginesimulator.design

data class DTAnimation(
	val keyframes: String,
	val duration: Double,
	val delay: Double,
	val easing: DTEasing,
	val repeatForever: Boolean,
)
