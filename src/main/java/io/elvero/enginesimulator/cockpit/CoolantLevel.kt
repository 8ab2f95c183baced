/*
 * Declares three coolant levels, LOW, RISING and NORMAL, whose ordinals follow this order.
 */
package io.elvero.enginesimulator.cockpit

enum class CoolantLevel {
	LOW,

	RISING,

	NORMAL,
}
