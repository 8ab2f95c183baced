/*
 * Enumerates the three cockpit pedals as a closed set of inputs.
 */
package io.elvero.enginesimulator.cockpit

enum class Pedal { CLUTCH, BRAKE, THROTTLE }
