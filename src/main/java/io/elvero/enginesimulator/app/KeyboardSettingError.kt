/*
 * Lists the three outcomes a keyboard setting change can be reported with.
 */
package io.elvero.enginesimulator.app

internal enum class KeyboardSettingError {
    UNSUPPORTED,
    DUPLICATE,
    SAVE_FAILED,
}
