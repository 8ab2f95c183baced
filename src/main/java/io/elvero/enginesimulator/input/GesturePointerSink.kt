package io.elvero.enginesimulator.input

/** Pointer boundary over one gesture. */
interface GesturePointerSink {
  fun down(id: Long, x: Double, y: Double)
  fun move(id: Long, x: Double, y: Double)
  /**
   * cancelled is true when a touch was aborted rather than released.
   */
  fun up(id: Long, cancelled: Boolean)
  fun commit()
}
