/*
 * Display modes for the LED bar; LedBarState.fromNative maps each native mode code onto one of
 * these.
 */
package io.elvero.enginesimulator.cockpit

enum class LedMode { NORMAL, LIMITER, LAUNCH }
