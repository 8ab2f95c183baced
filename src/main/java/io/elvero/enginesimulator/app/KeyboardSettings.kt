/*
 * Holds Compose-observable keyboard binding state: restore loads encoded bindings through read and
 * falls back to defaults on any non-cancellation failure, begin arms capture for a command,
 * capture checks the next key and persists the new bindings through write, and reset persists the
 * defaults. While a write is in flight, saving makes begin, capture and reset return early, and
 * bindings change only after write returns true.
 */
package io.elvero.enginesimulator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.input.KeyboardBindings
import io.elvero.enginesimulator.input.KeyboardCommand
import java.util.concurrent.CancellationException

internal class KeyboardSettings(
    private val read: suspend () -> String? = { null },
    private val write: suspend (String) -> Boolean = ::keyboardWriteAccepted,
) {
    var bindings by mutableStateOf(KeyboardBindings())
        private set

    var capturing by mutableStateOf<KeyboardCommand?>(null)
        private set

    var error by mutableStateOf<KeyboardSettingError?>(null)
        private set

    var saving by mutableStateOf(false)
        private set

    suspend fun restore() {
        bindings = try {
            KeyboardBindings(read())
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation does not silently reset the
            // bindings to their defaults.
            throw error
        } catch (_: Exception) {
            KeyboardBindings()
        }
    }

    fun begin(action: KeyboardCommand) {
        if (saving) return
        error = null
        capturing = action
    }

    fun cancel() {
        capturing = null
        error = null
    }

    suspend fun capture(key: String?) {
        if (saving) return
        val action = capturing ?: return
        // Escape ends capture and is never assigned to a command.
        if (key == "escape") {
            cancel()
            return
        }
        if (key == null || !KeyboardBindings.supported(key)) {
            error = KeyboardSettingError.UNSUPPORTED
            return
        }
        val updated = bindings.assigning(action, key)
        // A null result from assigning is reported as DUPLICATE, and the current bindings are
        // kept.
        if (updated == null) {
            error = KeyboardSettingError.DUPLICATE
            return
        }
        // If the save fails, capturing stays set, so the next key press tries again.
        if (save(updated)) capturing = null
    }

    suspend fun reset() {
        if (!saving) save(KeyboardBindings())
    }

    private suspend fun save(updated: KeyboardBindings): Boolean {
        saving = true
        try {
            val saved = try {
                write(updated.encoded)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            if (!saved) {
                error = KeyboardSettingError.SAVE_FAILED
                return false
            }
            bindings = updated
            error = null
            return true
        } finally {
            // Runs even when cancellation is rethrown, so the saving flag cannot stay set and
            // block later calls.
            saving = false
        }
    }
}
