package io.elvero.enginesimulator.input

/** Closed haptic vocabulary; sinks decide how each action is played. */
enum class HapticAction {
  /**
   * FeedbackHapticSink throttles per value, so distinct actions never suppress each other.
   */
  TAP, PEDAL, BRAKE, CLUTCH, SHIFT, START, STOP, DENIED, LIMITER, ENGINE_CATCH,
  AFTERFIRE, TOGGLE_ON, TOGGLE_OFF, MODE_COMFORT, MODE_SPORT, MODE_SPORT_PLUS,
  MODE_CUSTOM, LAUNCH_STAGED, LAUNCH, ENGINE_CATCH_TRIPLE, LEVER_SLOT, LEVER_MISS, STALL
}
