/*
 * Mutable holder of the studio lighting settings that StageStudioLight reads; @JvmField exposes
 * each one as a plain field to Java callers.
 */
package io.elvero.enginesimulator.app

class StageStudioLighting {
	@JvmField var theme = 0
	@JvmField var dark = false
	@JvmField var toneMapping = 1
	@JvmField var exposure = 1f
	@JvmField var environmentIntensity = 1f
	@JvmField var hemiIntensity = 0f
	@JvmField var keyIntensity = 0f
	@JvmField var rimIntensity = 0f
	@JvmField var lightDistanceRadii = 0f
	/**
	 * The colour and direction arrays are fixed three-element vals that are written in place, not
	 * replaced.
	 */
	@JvmField val room = FloatArray(3)
	@JvmField val floor = FloatArray(3)
	@JvmField val keyColor = FloatArray(3)
	@JvmField val keyDirection = FloatArray(3)
	@JvmField val rimColor = FloatArray(3)
	@JvmField val rimDirection = FloatArray(3)
	@JvmField val hemiSky = FloatArray(3)
	@JvmField val hemiGround = FloatArray(3)
	/**
	 * When this is blank, environmentFile chooses the file from theme instead.
	 */
	@JvmField var environmentId = ""
}
