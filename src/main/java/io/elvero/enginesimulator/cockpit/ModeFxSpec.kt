package io.elvero.enginesimulator.cockpit

/** Per-mode shift FX timings: wipe, redline sweep and total duration in ms, plus the lamp chase and flash count. */
data class ModeFxSpec(val wipeMs: Int, val chase: Boolean, val flashes: Int, val sweepMs: Int, val totalMs: Int)
