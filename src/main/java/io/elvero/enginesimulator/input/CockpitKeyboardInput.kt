package io.elvero.enginesimulator.input

import java.util.LinkedHashMap

/**
 * Tracks held keys so each binding fires once per press; repeated and modified keys are ignored.
 * Keys are normalised via [KeyboardBindings] before lookup.
 */
class CockpitKeyboardInput {
  private val held = LinkedHashMap<String, KeyboardCommand>()

  fun down(
    key: String,
    repeated: Boolean = false,
    modified: Boolean = false,
    bindings: KeyboardBindings = KeyboardBindings(),
  ): KeyboardCommand? {
    // Keys are canonicalised first so that down and up for spellings of one key meet at the same
    // held entry.
    val normalised = KeyboardBindings.canonical(key)
    if (modified || repeated) return null
    val command = bindings.command(normalised) ?: return null
    // A second down without an up never fires again, even when not flagged as repeated.
    if (normalised in held) return null
    held[normalised] = command
    return command
  }

  /**
   * Returns null for keys that never fired on down.
   */
  fun up(key: String): KeyboardCommand? = held.remove(KeyboardBindings.canonical(key))

  fun cancel() {
    held.clear()
  }

  companion object {
    fun command(key: String): KeyboardCommand? = KeyboardBindings().command(key)
  }
}
