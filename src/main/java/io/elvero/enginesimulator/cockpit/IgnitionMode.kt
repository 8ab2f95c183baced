/*
 * Three ignition states for the cockpit: off, cranking and running.
 */
package io.elvero.enginesimulator.cockpit

enum class IgnitionMode { OFF, CRANKING, RUNNING }
