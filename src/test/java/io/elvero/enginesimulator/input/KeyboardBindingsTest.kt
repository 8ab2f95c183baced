/*
 * Checks KeyboardBindings built from saved text, one command per line written as the name, a tab
 * and the key, in KeyboardCommand order. Key lookup ignores case, and = finds ZOOM_IN. assigning
 * returns a new set of bindings, or null when the key is refused, and any broken text falls back
 * to the defaults.
 */
package io.elvero.enginesimulator.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyboardBindingsTest {
    private val keys = listOf("w", "s", "c", "return", "e", "q", "n", "tab", "i", "escape", "left", "right", "u", "down", "+", "-")
    /**
     * zip pairs the key list with the entries in declaration order and stops at whichever list is
     * shorter.
     */
    private val saved = KeyboardCommand.entries.zip(keys).joinToString("\n") { (command, key) -> "${command.name}\t$key" }

    @Test
    fun savedBindingsRestoreAndLookUpCommandsByKey() {
        val bindings = KeyboardBindings(saved)
        assertEquals(saved, bindings.encoded)
        assertEquals(KeyboardCommand.THROTTLE, bindings.command("W"))
        assertEquals(KeyboardCommand.ZOOM_IN, bindings.command("="))
        assertEquals("escape", bindings[KeyboardCommand.ESCAPE])
        assertEquals("x", bindings.assigning(KeyboardCommand.THROTTLE, "X")!![KeyboardCommand.THROTTLE])
    }

    @Test
    fun refusesReservedDuplicateAndUnsupportedKeysAndBrokenText() {
        val bindings = KeyboardBindings(saved)
        // s is already taken by another command, escape is reserved, ESCAPE itself cannot be
        // rebound and f13 is unsupported; each of these returns null.
        assertNull(bindings.assigning(KeyboardCommand.THROTTLE, "s"))
        assertNull(bindings.assigning(KeyboardCommand.THROTTLE, "escape"))
        assertNull(bindings.assigning(KeyboardCommand.ESCAPE, "x"))
        assertNull(bindings.assigning(KeyboardCommand.THROTTLE, "f13"))
        // A duplicated key, a moved escape, a missing last line and null all decode to the default
        // encoding.
        for (broken in listOf(saved.replace("THROTTLE\tw", "THROTTLE\ts"), saved.replace("ESCAPE\tescape", "ESCAPE\tx"), saved.substringBeforeLast('\n'), null)) {
            assertEquals(KeyboardBindings().encoded, KeyboardBindings(broken).encoded)
        }
    }
}
