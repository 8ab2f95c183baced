package io.elvero.enginesimulator.input

/** Host haptics boundary: drops repeats of the same action within 80 ms. */
class FeedbackHapticSink(
  private val nowMs: () -> Long,
  private val emit: (HapticAction) -> Unit,
) : HapticSink {
  private val lastPlayed = mutableMapOf<HapticAction, Long>()

  override fun play(action: HapticAction) {
    val now = nowMs()
    val last = lastPlayed[action]
    // The throttle is per action. For example, TAP at 1000 ms then 1050 ms is dropped, while 1080
    // ms plays. Drops keep the old timestamp.
    if (last != null && now - last < 80L) return
    lastPlayed[action] = now
    emit(action)
  }
}
