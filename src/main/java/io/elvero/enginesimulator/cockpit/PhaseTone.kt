package io.elvero.enginesimulator.cockpit

/** Design phase color for a station: idle, warn, live, hot. */
enum class PhaseTone { IDLE, WARN, LIVE, HOT }
