/*
 * Maps an Android key code to a short lower-case name, or null when it is unmapped. Letters,
 * digits and F-keys come from offsets within their code ranges, which are checked first: code 31
 * gives "c", 12 gives "5", and 140 gives "f10".
 */
package io.elvero.enginesimulator.input

/** The key name for a physical keyboard `keyCode`, or null if it has none. */
fun physicalKeyboardKey(code: Int): String? = when (code) {
    in 29..54 -> 'a'.plus(code - android.view.KeyEvent.KEYCODE_A).toString()
    in 7..16 -> (code - android.view.KeyEvent.KEYCODE_0).toString()
    in 131..142 -> "f" + (code - android.view.KeyEvent.KEYCODE_F1 + 1)
    android.view.KeyEvent.KEYCODE_ESCAPE -> "escape"
    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> "left"
    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
    android.view.KeyEvent.KEYCODE_DPAD_UP -> "up"
    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> "down"
    android.view.KeyEvent.KEYCODE_SPACE -> "space"
    // Main and numeric-pad Enter both report "return".
    android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> "return"
    android.view.KeyEvent.KEYCODE_TAB -> "tab"
    // KEYCODE_DEL is the backspace key; forward delete has its own code and is not listed, so it
    // yields null.
    android.view.KeyEvent.KEYCODE_DEL -> "backspace"
    // Unshifted equals shares "+" with the plus keys, so the name says nothing about Shift state.
    android.view.KeyEvent.KEYCODE_EQUALS, android.view.KeyEvent.KEYCODE_PLUS,
    android.view.KeyEvent.KEYCODE_NUMPAD_ADD -> "+"
    android.view.KeyEvent.KEYCODE_MINUS, android.view.KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> "-"
    android.view.KeyEvent.KEYCODE_COMMA -> ","
    android.view.KeyEvent.KEYCODE_PERIOD -> "."
    android.view.KeyEvent.KEYCODE_SLASH -> "/"
    android.view.KeyEvent.KEYCODE_SEMICOLON -> ";"
    android.view.KeyEvent.KEYCODE_APOSTROPHE -> "'"
    android.view.KeyEvent.KEYCODE_GRAVE -> "`"
    android.view.KeyEvent.KEYCODE_LEFT_BRACKET -> "["
    android.view.KeyEvent.KEYCODE_RIGHT_BRACKET -> "]"
    android.view.KeyEvent.KEYCODE_BACKSLASH -> "\\"
    else -> null
}
