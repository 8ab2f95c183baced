/*
 * Parses one whole JSON text into a tree of Value nodes, or returns null. parse makes one Reader,
 * and its index is the only mutable state. Each reading method starts on the character it
 * dispatches on and leaves index just past what it consumed, so callers skip space and then test
 * the next character. Containers recurse through value with a depth one higher than their parent.
 * Any failure returns null straight up the call chain, with no recovery.
 */
package io.elvero.enginesimulator.persistence

// Strict RFC 8259 JSON reader: malformed input, trailing text or nesting deeper than
// MAX_DEPTH all yield null. A repeated object key keeps its first position and takes
// the last value. It is not a general JSON library.
internal object StrictJson {
    /**
     * Parsed tree node; every number, integral or not, is held as a Double.
     */
    sealed interface Value {
        data object Null : Value
        class Bool(val value: Boolean) : Value
        class Num(val value: Double) : Value
        class Str(val value: String) : Value
        class Obj(val fields: List<Pair<String, Value>>) : Value {
            /**
             * Returns the value of the first pair with this key, or null when the key is absent;
             * parse never leaves two pairs with one key.
             */
            operator fun get(key: String): Value? = fields.firstOrNull { it.first == key }?.second
        }
        class Arr(val items: List<Value>) : Value
    }

    // Nesting deeper than this is refused.
    private const val MAX_DEPTH = 256

    /**
     * Whitespace is allowed around the single value. Empty or all-blank text gives null because
     * value sees no character, and "1 2" gives null because index stops before the 2.
     */
    fun parse(text: String): Value? {
        val r = Reader(text)
        r.skipSpace()
        val value = r.value(0) ?: return null
        r.skipSpace()
        return if (r.atEnd) value else null
    }

    private class Reader(val text: String) {
        var index = 0
        val atEnd: Boolean get() = index == text.length
        val current: Char? get() = text.getOrNull(index)

        // RFC 8259 whitespace only: space, tab, LF, CR. Deliberately not all UTF-8
        // whitespace, and no comments.
        fun skipSpace() {
            while (current == ' ' || current == '\t' || current == '\n' || current == '\r') index += 1
        }

        /**
         * Dispatches on the first character only; anything unmatched goes to number, which refuses
         * it unless it is '-' or a digit. For "[[1]]" the outer array is read at depth 1 and the
         * inner one at 2.
         */
        fun value(depth: Int): Value? = when (current) {
            '{' -> obj(depth + 1)
            '[' -> arr(depth + 1)
            '"' -> string()?.let { Value.Str(it) }
            't' -> if (literal("true")) Value.Bool(true) else null
            'f' -> if (literal("false")) Value.Bool(false) else null
            'n' -> if (literal("null")) Value.Null else null
            null -> null
            else -> number()
        }

        private fun literal(word: String): Boolean {
            // Needs the exact lowercase word; "truex" passes here and is then refused by the
            // caller's separator or end check.
            if (!text.startsWith(word, index)) return false
            index += word.length
            return true
        }

        private fun obj(depth: Int): Value? {
            // With MAX_DEPTH at 256, the 256th nested container is read and the 257th is refused
            // before its bracket is consumed.
            if (depth > MAX_DEPTH) return null
            index += 1
            val fields = mutableListOf<Pair<String, Value>>()
            skipSpace()
            if (current == '}') {
                index += 1
                return Value.Obj(fields)
            }
            while (true) {
                skipSpace()
                // Keys must be strings; a trailing comma before '}' also fails here, because the
                // next character is not a quote.
                if (current != '"') return null
                val key = string() ?: return null
                skipSpace()
                if (current != ':') return null
                index += 1
                skipSpace()
                val value = value(depth) ?: return null
                // A repeated key replaces the earlier value in place.
                val existing = fields.indexOfFirst { it.first == key }
                if (existing >= 0) {
                    fields[existing] = key to value
                } else {
                    fields += key to value
                }
                skipSpace()
                when (current) {
                    ',' -> index += 1
                    '}' -> {
                        index += 1
                        return Value.Obj(fields)
                    }
                    else -> return null
                }
            }
        }

        private fun arr(depth: Int): Value? {
            if (depth > MAX_DEPTH) return null
            index += 1
            val items = mutableListOf<Value>()
            skipSpace()
            if (current == ']') {
                index += 1
                return Value.Arr(items)
            }
            while (true) {
                skipSpace()
                // A trailing comma before ']' fails here, since value hands ']' to number, which
                // refuses it.
                val value = value(depth) ?: return null
                items += value
                skipSpace()
                when (current) {
                    ',' -> index += 1
                    ']' -> {
                        index += 1
                        return Value.Arr(items)
                    }
                    else -> return null
                }
            }
        }

        private fun string(): String? {
            // Entered with index on the opening quote; text that ends before the closing quote
            // returns null.
            index += 1
            val out = StringBuilder()
            while (true) {
                val c = current ?: return null
                index += 1
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        when (current ?: return null) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // Exactly four hex digits (either case) must follow.
                                val end = index + 5
                                if (end > text.length) return null
                                val hex = text.substring(index + 1, end)
                                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                                out.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> return null
                        }
                        index += 1
                    }
                    else -> {
                        // RFC 8259 bans every control code point below 0x20 inside a
                        // string. DEL (0x7F) stays legal.
                        if (c.code < 0x20) return null
                        out.append(c)
                    }
                }
            }
        }

        private fun number(): Value? {
            val start = index
            if (current == '-') index += 1
            // Integer part: a bare `0` or a non-zero digit run, never a leading zero.
            when (current) {
                '0' -> index += 1
                in '1'..'9' -> digits()
                else -> return null
            }
            // In "01" index rests on the 1 here, so the number ends as 0 and the caller rejects
            // the stray 1. A '.' or exponent needs at least one digit, so "1." and "1e+" give
            // null.
            if (current == '.') {
                index += 1
                if (digits() == 0) return null
            }
            if (current == 'e' || current == 'E') {
                index += 1
                if (current == '+' || current == '-') index += 1
                if (digits() == 0) return null
            }
            val token = text.substring(start, index)
            return Value.Num(token.toDouble())
        }

        /**
         * Consumes a run of ASCII digits and returns how many, 0 when there are none; callers use
         * 0 to demand at least one digit.
         */
        private fun digits(): Int {
            val start = index
            while (current in '0'..'9') index += 1
            return index - start
        }
    }
}
