/*
 * Holds one key name per keyboard command and converts it to and from a newline-separated text
 * form. Keys are stored in canonical form. Reassignments are validated and returned as new
 * instances, so an instance never changes.
 */
package io.elvero.enginesimulator.input

data class KeyboardBindings(
    private val keys: Map<KeyboardCommand, String> = defaults(),
) {
    /**
     * A null, malformed or inconsistent string silently yields the default bindings instead of an
     * error.
     */
    constructor(encoded: String?) : this(decode(encoded) ?: defaults())

    /**
     * Writes one line per command in enum order as name, tab, key; decode reads back exactly this
     * shape.
     */
    val encoded: String
        get() = KeyboardCommand.entries.joinToString("\n") { "${it.name}\t${keys[it]}" }

    /**
     * Throws IllegalStateException if the map lacks the command, which only a partial map passed
     * to the primary constructor allows.
     */
    operator fun get(action: KeyboardCommand): String = checkNotNull(keys[action])

    /**
     * The incoming key is canonicalised first, so "=" matches a command bound to "+".
     */
    fun command(key: String): KeyboardCommand? = keys.entries.firstOrNull { it.value == canonical(key) }?.key

    /**
     * Returns null rather than throwing when the change is refused: ESCAPE cannot be rebound, no
     * other command may take "escape", unsupported keys are rejected, and a key already held by
     * another command is refused. Rebinding a command to its own current key succeeds.
     */
    fun assigning(action: KeyboardCommand, key: String): KeyboardBindings? {
        val value = canonical(key)
        if (action == KeyboardCommand.ESCAPE || value == "escape" || !supported(value)) return null
        keys.forEach { (command, existing) ->
            if (command != action && existing == value) return null
        }
        return KeyboardBindings(keys + (action to value))
    }

    companion object {
        /**
         * Lowercases the key and merges shifted or alternate spellings, for example "=" becomes
         * "+" and "_" becomes "-".
         */
        fun canonical(key: String): String = when (key.lowercase()) {
            " " -> "space"
            "=" -> "+"
            "_" -> "-"
            else -> key.lowercase()
        }

        /**
         * Accepts one character from the listed set, a named key from the list, or a number from 1
         * to 12.
         */
        fun supported(key: String): Boolean {
            val value = canonical(key)
            return value.length == 1 && value in "abcdefghijklmnopqrstuvwxyz0123456789,./;'-+[]\\`" ||
                value in listOf("escape", "left", "right", "", "down", "space", "return", "tab", "backspace") ||
                (1..12).any { value == it.toString() }
        }

        /**
         * Keys missing from the table are shown uppercased, for example "q" shows as "Q".
         */
        fun display(key: String): String = mapOf(
            "left" to "",
            "right" to "",
            "" to "",
            "down" to "",
            "escape" to "",
            "space" to "Space",
            "return" to "Enter",
            "tab" to "Tab",
            "backspace" to "",
        )[key] ?: key.uppercase()

        /**
         * Pairs enum entries with the list by position; for example SETTINGS, the eighth entry,
         * gets ",", and ZOOM_IN and ZOOM_OUT get "+" and "-".
         */
        private fun defaults(): Map<KeyboardCommand, String> = KeyboardCommand.entries.zip(listOf(
            "", "", "", "", "", "", "", ",", "", "", "", "", "", "", "+", "-",
        )).toMap()

        /**
         * Any parse failure, such as an unknown command name or a missing tab, is caught and
         * turned into null.
         */
        private fun decode(encoded: String?): Map<KeyboardCommand, String>? = encoded?.let { value ->
            runCatching<Map<KeyboardCommand, String>?> {
                val lines = value.split('\n')
                if (lines.size != KeyboardCommand.entries.size) return@runCatching null
                val decoded = lines.map {
                    val parts = it.split('\t')
                    require(parts.size == 2 && supported(parts[1]))
                    KeyboardCommand.valueOf(parts[0]) to canonical(parts[1])
                }.toMap()
                // Rejects the result if a command repeats, two commands share a key, or ESCAPE is
                // not bound to "escape".
                decoded.takeIf { it.size == KeyboardCommand.entries.size && it.values.toSet().size == it.size && it[KeyboardCommand.ESCAPE] == "escape" }
            }.getOrNull()
        }
    }
}
